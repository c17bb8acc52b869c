/*
 * Shows the focused state machine's zoom as text beside zoom-in and zoom-out buttons. Each click
 * writes the new zoom back into the focused memento through a silent state update. setState
 * refreshes the label and buttons from that memento, and hides the whole panel in explain mode.
 */
package workflow.designer.panels

import com.alvator.ui.{ElxIcon, FixedPanel, HPanel}
import com.alvator.jquery._

import workflow.model._

import workflow.designer._

class ZoomPanel extends HPanel(""):

  import I18N.{lookup as _t}

  private var zoom: Zoom = Zoom100

  val zoonTextPanel = FixedPanel("")

  zoonTextPanel appendTo this

  zoonTextPanel.div.
    text("100%").
    css("font-size", "80%").
    css("margin", "0.5rem")
  
  val minusBtn = ElxIcon("elx-icon fad fa-search-minus", _t("UI.ZoomOut")).appendTo(this)
  // Both buttons start disabled and are enabled only by setState once a focused memento exists.
  minusBtn.disable()
  minusBtn quickClick() { minus() }

  val plusBtn = ElxIcon("elx-icon fad fa-search-plus", _t("UI.ZoomIn")).appendTo(this)
  plusBtn.disable()
  plusBtn quickClick() { plus() }

  def setState(cs: ClientState): Unit =

    ClientState.getFocusedMemento(cs) foreach { mem => 
      zoom = mem.zoom
      zoonTextPanel.div.text(Zoom.toStringValue(zoom))

      cs.mode match
        case ExplainMode => div().hide()
        case _ => 
          plusBtn.enable()
          minusBtn.enable()
          // Both buttons are enabled first; then plus alone is disabled at the largest zoom, or
          // minus alone at the smallest.
          if ZoomHelper.isMaxZoom(zoom) then
            plusBtn.disable()
          else if ZoomHelper.isMinZoom(zoom) then
            minusBtn.disable()
          div().show()
    }

  def plus(): Unit =

    WebApplication.updateStateSilently(_ updateZoom ZoomHelper.plus)

  def minus(): Unit =

    WebApplication.updateStateSilently(_ updateZoom ZoomHelper.minus)

  extension(cs: ClientState)
    def updateZoom(fn: Zoom => Zoom): ClientState =
      // With no focused memento the state is returned as it was.
      ClientState.getFocusedMemento(cs) map { m =>
        ClientState.updateFocusedMemento(cs, m.copy(zoom = fn(m.zoom)))
      } getOrElse cs
