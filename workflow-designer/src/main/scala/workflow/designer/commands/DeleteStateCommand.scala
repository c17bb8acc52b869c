/*
 * Removes a state from the focused state machine's graph and clears the node link on each listed
 * super state. Undo puts the state back at its recorded index, then its transitions, then points
 * the super states at it again. Each WorkflowHelper step is run on the graph and only the
 * resulting graph is kept.
 */
package workflow.designer.commands

import brarotra.Graph
import brarotra.NodeId
import workflow.designer.{ ClientState, WorkflowHelper }
import workflow.model.{ State, StateMachineId, Transition }

case class DeleteStateCommand(
  focusedId: StateMachineId,
  deletedState: State,
  idx: Int,
  relatedEdges: Map[Transition, Int],
  superStates: List[State],
  silent: Boolean = false) extends Command with FocusedCommand {
  def name = "Delete StateCommand"

  override def doIt(cs: ClientState, focused: Graph[State, Transition]) = {
    val init = WorkflowHelper.deleteState(deletedState.id).runS(focused).value
    val updated = superStates.foldLeft(init) {
      case (sm, s) =>
        // Clears nodeId so no super state still refers to the removed node.
        WorkflowHelper.updateState(s.copy(nodeId = None)).runS(sm).value
    }
    updateClientState(cs, updated)
  }

  def undoIt() =
    updateFocused { (cs, focused) =>
      val init = WorkflowHelper.insertState(deletedState, idx).runS(focused).value
      // Transitions are reinserted in ascending order of their recorded index so lower positions
      // fill first; indices 3 and 1 are applied as 1, then 3.
      val tList = relatedEdges.toList.sortBy(_._2).map {
        case (t, idx) => WorkflowHelper.insertTransition(t, idx)
      }
      val sm = tList.foldLeft(init) {
        case (g, edge) => edge.runS(g).value
      }
      val updated = superStates.foldLeft(sm) {
        case (g, s) =>
          WorkflowHelper.updateState(s.copy(nodeId = Some(NodeId(deletedState.id)))).runS(g).value
      }
      val state = updateClientState(cs, updated, deletedState)
      state.copy(silent = true)
    }
}
