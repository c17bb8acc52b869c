/*
 * Builds a titled block that shows the focused selection's label beside a state or transition
 * icon, and an add-state button. Clicking the button hands executeCommand a function from the
 * client state to an optional AddStateCommand. setState only refreshes the icon and label.
 */
package workflow.designer.panels.action

import com.alvator.jquery._
import com.alvator.ui.{BasicPanel, FixedPanel, WebComponent}
import org.querki.jquery.{$, JQueryEventObject}
import workflow.designer.WebApplication.executeCommand
import workflow.designer._
import workflow.designer.commands.AddStateCommand
import workflow.model.{State, Transition}

class CommonPanel extends FixedPanel("common-panel") with WebComponent[Int, ClientState, ClientAction] {
  val titlebar: $ = Div("pp-title selected-block elx-titlebar no-select")
    .appendTo(div)

  val title: $ = Span("title no-select")
    .text(I18N.lookup("Workflow.Actions"))
    .appendTo(titlebar)

  val selDiv: $ = Div("sel-div")
    .appendTo(div)

  val selTransitionIcon: $ = Span("elx-icon fad fa-arrow-right")
    .appendTo(selDiv)
    .hide()

  val selStateIcon: $ = Span("elx-icon fad fa-stop")
    .appendTo(selDiv)
    .hide()

  val name: $ = Div("state-label")
    .appendTo(selDiv)

  val addState: BasicPanel = new BasicPanel("elx-button")
    .appendTo(this)

  addState.div
    .text(I18N.lookup("LeftPanel.AddState"))
    .click { _: JQueryEventObject =>
      // The function yields None when there is no focused selection info, so no AddStateCommand is
      // built then.
      executeCommand { cs =>
        ClientState
          .getFocusedSelectionInfo(cs)
          .map(info => AddStateCommand(cs.focusedId, info))
      }
      ()
    }

  /**
   * With no selection the map does nothing, so the icon and label from the previous selection stay
   * on screen.
   */
  override def setState(cs: ClientState): Unit = {
    ClientState
      .getFocusedSelectionInfo(cs)
      .flatMap(_.selection)
      .map {
        // Each branch shows one icon and hides the other, so at most one icon is ever visible.
        case s: State =>
          selTransitionIcon.hide()
          selStateIcon.show()
          name.text(s"${s.label}")
        case t: Transition =>
          selTransitionIcon.show()
          selStateIcon.hide()
          name.text(s"${t.label}")
      }
  }
}
