/*
 * Renames a state machine and changes its initial zoom as an undoable command, looking the machine
 * up by id in the workflow's list. Undo swaps in the saved `oldStateMachine` at that id.
 */
package workflow.designer.commands

import workflow.designer.ClientState
import workflow.model.{StateMachine, StateMachineName, Zoom}

case class EditStateMachineCommand(
    oldStateMachine: StateMachine,
    newName: StateMachineName,
    newInitZoom: Zoom,
    silent: Boolean = false
) extends Command with StateMachineCommand {
  def name: String = "EditStateMachineCommand"

  def doIt(cs: ClientState): ClientState = {
    val smList = cs.workflow.stateMachines.map {
      // Only machines whose id matches get the new name and zoom; the others pass through
      // unchanged.
      case sm if sm.id == oldStateMachine.id => sm.copy(name = newName, initZoom = newInitZoom)
      case sm => sm
    }
    updateClientState(cs, smList)
  }

  def undoIt(): Unit = {
    updateState { cs =>
      val smList = cs.workflow.stateMachines.map {
        // The whole saved machine is restored, so any other fields that changed after `doIt` are
        // reverted too.
        case sm if sm.id == oldStateMachine.id => oldStateMachine
        case sm => sm
      }
      val state = updateClientState(cs, smList)
      // The undone state is always marked silent.
      state.copy(silent = true)
    }
  }
}
