/*
 * Reorders the workflow's state machines as an undoable command: doIt builds the list in newOrder
 * and undoIt builds it in oldOrder, each by looking the ids up in the current client state.
 */
package workflow.designer.commands

import workflow.designer.ClientState
import workflow.model.StateMachineId

final case class EditStateMachineOrderCommand(oldOrder: List[StateMachineId], newOrder: List[StateMachineId],
  silent: Boolean = false) extends Command with StateMachineCommand {

  def name: String = "EditStateMachineOrderCommand"

  def doIt(cs: ClientState): ClientState = {
    // Ids with no matching machine are dropped by flatMap, so the list can be shorter than
    // newOrder.
    val smList = newOrder.flatMap { id => cs.workflow.stateMachines.find(_.id == id) }
    updateClientState(cs, smList)
  }

  def undoIt(): Unit = {
    updateState { cs =>
      val smList = oldOrder.flatMap { id => cs.workflow.stateMachines.find(_.id == id) }
      updateClientState(cs, smList).copy(silent = true)
    }
  }
}
