/*
 * Toolbar with an ETL-designer link and undo/redo buttons, all disabled at construction.
 * setChainset enables the ETL link once a chainset id exists. setState hides or adjusts the bar by
 * edit permission and current mode. update mirrors WebApplication's undo/redo availability onto
 * the buttons.
 */
package workflow.designer.panels

import com.alvator.jquery.I18N.lookup
import com.alvator.ui.{ElxIcon, FixedPanel, StandardIcons, WebComponent}
import org.scalajs.dom
import workflow.designer.{ClientAction, ClientState, CreateTransitionMode, ExplainMode, WebApplication}
import workflow.model.ETLChainSet

class ActionToolBarPanel extends FixedPanel("my-left-top my-bar")
  with WebComponent[Any, ClientState, ClientAction] {

  div.css("text-align", "center")

  val etlButton: ElxIcon = new ElxIcon("fad fa-code-branch", lookup("Workflow.OpenETL")).appendTo(div)
  etlButton.disable()

  val undoBtn: ElxIcon = new ElxIcon(StandardIcons.Class.Undo, lookup("UI.Undo")).appendTo(div)
  undoBtn.disable()
  // The handler re-checks edit permission, so a click does nothing without edit rights even while
  // enabled.
  undoBtn.click { () =>
    if (WebApplication.isEditAllowed) WebApplication.undo()
  }

  val redoBtn: ElxIcon = new ElxIcon(StandardIcons.Class.Redo, lookup("UI.Redo")).appendTo(div)
  redoBtn.disable()
  redoBtn.click { () =>
    if (WebApplication.isEditAllowed) WebApplication.redo()
  }

  def setChainset(chainset: ETLChainSet): Unit = {
    if (chainset.id.nonEmpty) {
      etlButton.enable()
      etlButton.click { () =>
        // For id "abc" this opens "etl-designer/abc/index.html" in a new tab.
        dom.window.open("etl-designer/" + chainset.id + "/index.html", "_blank")
      }
    }
  }

  override def setState(cs: ClientState): Unit = {
    // Without edit rights the bar is hidden whatever the mode.
    if (WebApplication.isEditAllowed) {
      cs.mode match {
        case ExplainMode =>
          div.hide()
        // While a transition is being drawn, undo and redo are blocked; bar visibility is left as
        // it was.
        case _: CreateTransitionMode =>
          undoBtn.disable()
          redoBtn.disable()
        case _ =>
          // Any other mode re-syncs the buttons with history and shows the bar again, reversing
          // ExplainMode's hide.
          update()
          div.show()
      }
    }
    else div.hide()
  }

  def update(): Unit = {
    if (WebApplication.canUndo) undoBtn.enable()
    else undoBtn.disable()
    if (WebApplication.canRedo) redoBtn.enable()
    else redoBtn.disable()
  }
}
