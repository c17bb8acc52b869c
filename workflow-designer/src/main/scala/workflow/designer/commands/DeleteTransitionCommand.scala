/*
 * Deletes one transition from the focused state machine's graph as an undoable command. Undo puts
 * the same transition back at the saved index `idx` and selects it.
 */
package workflow.designer.commands

import brarotra.Graph
import workflow.designer.{ClientState, WorkflowHelper}
import workflow.model.{State, StateMachineId, Transition}

case class DeleteTransitionCommand(
    focusedId: StateMachineId, t: Transition, idx: Int, silent: Boolean = false
) extends Command with FocusedCommand {
  def name = "DeleteTransitionCommand"

  def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState =
    // `runS` runs the delete on the focused graph and keeps only the resulting graph, which
    // `.value` extracts.
    updateClientState(cs, WorkflowHelper.deleteTransition(t.id).runS(focused).value)

  def undoIt(): Unit = {
    updateFocused { (cs, focused) =>
      // put the transition back at its former index and select it
      val state = updateClientState(cs, WorkflowHelper.insertTransition(t, idx).runS(focused).value, t)
      // The undone state is always marked silent, whatever this command's own `silent` field says.
      state.copy(silent = true)
    }
  }
}
