/*
 * Action panel for a selected workflow state. It embeds the shared CommonPanel and two buttons
 * whose click handlers read the focused selection from the current ClientState. The create button
 * puts the client into transition-creation mode from the state. The delete button gives
 * WebApplication.executeCommand an optional DeleteStateCommand built from the focused graph. Each
 * new ClientState must be passed to setState to refresh the icon and button visibility.
 */
package workflow.designer.panels.action

import com.alvator.jquery.I18N
import com.alvator.ui.{BasicPanel, FixedPanel, WebComponent}
import brarotra.NodeId
import org.querki.jquery.JQueryEventObject
import workflow.designer._
import workflow.designer.commands.DeleteStateCommand
import workflow.model._

class StateActionPanel extends FixedPanel("") with WebComponent[Any, ClientState, ClientAction] {
  val commonPanel: CommonPanel = new CommonPanel().appendTo(this)

  val createtransition: BasicPanel = new BasicPanel("elx-button").appendTo(this)
  createtransition.div
    .text(I18N.lookup("LeftPanel.CreateTransition"))
    .click { (_: JQueryEventObject) =>
      // A Stop state cannot start a transition; a non-state selection or missing focus returns cs
      // unchanged.
      WebApplication.updateStateSilently { cs =>
        ClientState.getFocusedSelectionInfo(cs)
          .map(_.selection)
          .map {
            case Some(state: State) =>
              if(state.stateType.contains(Stop)) cs else {
                val mode = CreateTransitionMode(state, None)
                cs.copy(mode = mode)
              }
            case _ => cs
          }
          .getOrElse(cs)
      }
    }

  val deleteState: BasicPanel = new BasicPanel("elx-button").appendTo(this)
  deleteState.div
    .text(I18N.lookup("LeftPanel.DeleteState"))
    .click { (_: JQueryEventObject) =>
      WebApplication.executeCommand { cs =>
        val res = ClientState.getFocusedGraph(cs, cs.focusedId)
          .flatMap(focused =>
            ClientState.getFocusedSelectionInfo(cs)
              .map(_.selection)
              .map(_ flatMap {
                case s: State =>
                  // Outgoing and incoming edges are concatenated and run against the focused
                  // graph. toMap then keys each edge to its index in focused.edges, so an edge
                  // found on both sides, such as a self-loop, appears only once.
                  val relatedEdges = WorkflowHelper.IT.outgoingEdges(s.id)
                    .flatMap(out =>
                      WorkflowHelper.IT.incomingEdges(s.id)
                        .map(in => out ++ in)
                    )
                  val edges = relatedEdges.runA(focused).value.map(e => e -> focused.edges.indexOf(e)).toMap
                  val idx = focused.nodes.indexOf(s)
                  // Nodes whose superState points at the deleted state are passed to the command
                  // along with it.
                  val superStates = focused.nodes.filter(_.superState.contains(new NodeId(s.id))).toList
                  Some(DeleteStateCommand(cs.focusedId, s, idx, edges, superStates))

                case _ => None
              })
          )
        // A non-state selection (inner None) and a missing graph or selection (outer None) both
        // collapse to no command.
        res.flatten
      }
    }

  override def setState(cs: ClientState): Unit = {
    commonPanel.setState(cs)

    ClientState.getFocusedSelectionInfo(cs).foreach { info =>
      info.selection match {
        case Some(s: State) =>
          // The icon element is reused across selections, so old type classes are cleared first or
          // they would pile up.
          commonPanel.selStateIcon.removeClass("fa-circle fa-pause-circle fa-stop-circle fa-stop")
          s.stateType match {
            case Some(Start) =>
              commonPanel.selStateIcon.addClass("fa-circle")
            case Some(History) =>
              commonPanel.selStateIcon.addClass("fa-pause-circle")
            case Some(Stop) =>
              commonPanel.selStateIcon.addClass("fa-stop-circle")
            case None =>
              commonPanel.selStateIcon.addClass("fa-stop")
          }
          // Start states may begin transitions but not be deleted, Stop states allow neither, and
          // History and untyped states allow both.
          val (showCreate, showDel) = s.stateType match {
            case Some(Start) => (true, false)
            case Some(Stop) => (false, false)
            case Some(History) => (true, true)
            case None => (true, true)
          }

          createtransition.setVisible(showCreate)
          deleteState.setVisible(showDel)
        case _ =>
      }
    }
  }


}
