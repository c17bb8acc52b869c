/*
 * Action panel for a selected transition, pairing the shared CommonPanel with buttons that start a
 * new transition or delete the selected one. getCreateTransitionMode serves both the create
 * handler and setState, so the button's visibility matches what a click would do.
 */
package workflow.designer.panels.action

import com.alvator.jquery.I18N
import com.alvator.ui.{BasicPanel, FixedPanel, WebComponent}
import org.querki.jquery.JQueryEventObject
import workflow.designer._
import workflow.designer.commands.DeleteTransitionCommand
import workflow.model._

class TransitionActionPanel extends FixedPanel("") with WebComponent[Any, ClientState, ClientAction] {
  val commonPanel: CommonPanel = new CommonPanel().appendTo(this)

  val createtransition: BasicPanel = new BasicPanel("elx-button").appendTo(this)
  createtransition.div
    .text(I18N.lookup("LeftPanel.CreateTransition"))
    .click { (_: JQueryEventObject) =>
      WebApplication.updateStateSilently { cs =>
        getCreateTransitionMode(cs).map(m => cs.copy(mode = m)).getOrElse(cs)
      }
    }

  val deletetransition: BasicPanel = new BasicPanel("elx-button").appendTo(this)
  deletetransition.div
    .text(I18N.lookup("LeftPanel.DeleteTransition"))
    .click { (_: JQueryEventObject) =>
      WebApplication.executeCommand { cs =>
        val res = ClientState.getFocusedGraph(cs, cs.focusedId)
          .flatMap(sm => ClientState.getFocusedSelectionInfo(cs).flatMap(_.selection).map(sel => (sm, sel)))
        res match {
          // The command records where the transition sat in edges; a non-transition selection
          // yields no command.
          case Some((sm, sel: Transition)) =>
            Some(DeleteTransitionCommand(cs.focusedId, sel, sm.edges.indexOf(sel)))
          case _ => None
        }
      }
    }

  override def setState(cs: ClientState): Unit = {
    commonPanel.setState(cs)
    commonPanel.selTransitionIcon.show()
    createtransition.show()

    // The button is hidden only for a Stop node. If no mode resolves, it stays visible, but a
    // click leaves the state unchanged.
    getCreateTransitionMode(cs).foreach { m =>
      if(m.from.stateType.contains(Stop)) createtransition.hide()
    }
  }

  def getCreateTransitionMode(cs: ClientState): Option[CreateTransitionMode] =
    ClientState.getFocusedSelectionInfo(cs)
      .map(_.selection)
      .flatMap {
        case Some(t: Transition) =>
          ClientState.getFocusedGraph(cs, cs.focusedId).flatMap { f =>
            // The node whose id equals the transition's to field becomes the mode's starting
            // state. An index of -1 means the transition is not in edges and becomes None.
            f.nodes.find(_.id == t.to).flatMap { from =>
              Some(f.edges.indexOf(t))
                .map { idx =>
                  CreateTransitionMode(from, if(idx != -1) Some(idx) else None)
                }
            }
          }
        case _ => None
      }
}
