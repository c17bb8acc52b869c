/*
 * Guides creating a transition: it shows the origin state's name, split into an optional prefix
 * and a remainder, prompts for a click on the target state, and offers Cancel. setState finds the
 * origin from the focused selection. A State is used directly, while a Transition is resolved to
 * the node its `to` id names in the focused graph.
 */
package workflow.designer.panels.action

import com.alvator.jquery.{Div, I18N, Span}
import com.alvator.ui.{BasicPanel, FixedPanel, TextPanel, WebComponent}
import workflow.designer.WebApplication.updateState
import workflow.designer._
import workflow.model.{State, Transition}

class CreateTransitionActionPanel extends FixedPanel("") with WebComponent[Int, ClientState, ClientAction] {
  val titlebar = Div("pp-title selected-block elx-titlebar no-select").appendTo(div)
  val title = Span("title no-select")
    .text(I18N.lookup("LeftPanel.CreateTransition"))
    .appendTo(titlebar)

  val info: FixedPanel = new FixedPanel("").appendTo(this)
  // Starts hidden; setState shows it when something is selected and hides it otherwise.
  info.div.css("margin-bottom", "0.5rem").hide()

  val from: TextPanel = new TextPanel("", Some(s"${I18N.lookup("LeftPanel.FromState")}")).appendTo(this)
  val fromPrefix: TextPanel = new TextPanel("", None).appendTo(this)
  val fromState: TextPanel = new TextPanel("", None).appendTo(this)
  fromState.div.css("margin-bottom", "1rem")

  val to: TextPanel = new TextPanel("", Some(s"${I18N.lookup("LeftPanel.ToState")}")).appendTo(this)
  val clickTarget: TextPanel = new TextPanel("", Some(I18N.lookup("LeftPanel.ClickOnTargetState"))).appendTo(this)
  clickTarget.div.css("margin-bottom", "0.5rem")

  val cancelBtn: BasicPanel = new BasicPanel("elx-button").appendTo(this)
  cancelBtn.div
    .text(I18N.lookup("UI.Cancel"))
    .click { _ =>
      // Only the mode changes; copy keeps the rest of the client state, including the selection.
      updateState(cs => cs.copy(mode = EditMode))
      ()
    }

  override def setState(cs: ClientState): Unit =
    ClientState.getFocusedSelectionInfo(cs).flatMap(_.selection) match {
      case Some(s: State) =>
        info.show()
        setStateNane(s)
      case Some(t: Transition) =>
        info.show()
        // Show the state the selected transition leads to
        ClientState
          .getFocusedGraph(cs, cs.focusedId)
          .foreach(_.nodes
            .find(_.id == t.to)
            .foreach(s => setStateNane(s)))
      // Hides only info; the origin texts are left unchanged.
      case None => info.hide()
    }

  def setStateNane(state: State): Unit = {
    val stateName = StateNameHelper.buildStateName(state)

    // Hidden first and re-shown only when a prefix exists, so a prefix from an earlier state never
    // lingers.
    fromPrefix.hide()
    stateName.prefix.foreach { p =>
      fromPrefix.show()
      fromPrefix.text(p)
    }
    fromState.text(stateName.remainder)
  }
}
