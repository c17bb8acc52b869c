/*
 * Base for commands that replace the workflow's list of state machines. Subclasses implement
 * doIt(cs), which doIt() runs non-silently and redoIt() runs silently through updateState. The
 * second updateClientState also replaces the mementos map.
 */
package workflow.designer.commands

import workflow.designer.{ ClientState, StateMachineMemento }
import workflow.model.{StateMachine, StateMachineId}

trait StateMachineCommand extends Command {

  def doIt(cs: ClientState): ClientState

  def doIt(): Unit = updateState { cs =>
    doIt(cs).copy(silent = false)
  }

  def redoIt(): Unit = updateState { cs =>
    doIt(cs).copy(silent = true)
  }

  def updateClientState(cs: ClientState, smList: List[StateMachine]): ClientState = {
    ClientState.updateStateMachines(cs, smList)
  }

  def updateClientState(cs: ClientState, smList: List[StateMachine],
    mementos: Map[StateMachineId, StateMachineMemento]): ClientState = {
    ClientState.updateStateMachines(cs, smList).copy(mementos = mementos)
  }
}
