/*
 * Appends a state machine to the workflow, stores a new memento with its initial zoom, and focuses
 * it. Undo removes the last machine and its memento, then focuses the previously focused id again.
 */
package workflow.designer.commands

import workflow.designer.ClientState
import workflow.model.StateMachineId
import workflow.designer.StateMachineMemento
import workflow.model.StateMachine

case class AddStateMachineCommand(
    val focused: StateMachineId, 
    val stateMachine: StateMachine,
    val silent: Boolean = false
  ) extends Command with StateMachineCommand {
  
  def name: String = "AddStateMachineCommand"
  
  def doIt(cs: ClientState): ClientState = {
    val smList = cs.workflow.stateMachines ++ List(stateMachine)
    val mems = cs.mementos + (stateMachine.id -> StateMachineMemento(initZoom = stateMachine.initZoom))
    val state = updateClientState(cs, smList, mems)
    state.copy(focused = stateMachine.id)
  }
  
  def undoIt() = updateState{ cs =>
    // This relies on the added machine still being last in the list, where doIt appended it.
    val smList = cs.workflow.stateMachines.dropRight(1)
    val mems = cs.mementos - stateMachine.id
    val state = updateClientState(cs, smList, mems)
    state.copy(focused = focused, dirty = true)
  }
}
