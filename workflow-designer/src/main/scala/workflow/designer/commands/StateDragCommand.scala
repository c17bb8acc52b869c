/*
 * Moves one state to position to in the focused graph, and back to from on undo.
 * WorkflowHelper.moveState is run as a State action against the graph. Consecutive drags of the
 * same state coalesce into a single command.
 */
package workflow.designer.commands

import cats.implicits._

import brarotra.Graph
import workflow.designer.{ ClientState, WorkflowHelper }
import workflow.model.{ State, StateMachineId, Transition }

final case class StateDragCommand(focusedId: StateMachineId, s: State, from: Int, to: Int, silent: Boolean = false)
  extends Command with FocusedCommand with CoalesceCommand {

  def name: String = "StateDragCommand"

  def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState = {
    // runS keeps only the resulting graph, and s stays selected after the move.
    updateClientState(cs, WorkflowHelper.moveState(s, to).runS(focused).value, s)
  }

  def undoIt(): Unit = updateFocused { (cs, focused) =>
    updateClientState(cs, WorkflowHelper.moveState(s, from).runS(focused).value, s).copy(silent = true)
  }

  /**
   * A drag that exactly reverses the previous drag of the same state cancels both, e.g. 2→5 then
   * 5→2 gives Nil. Any other previous command is kept alongside this one.
   */
  def withPrevious(previous: com.alvator.arch.cmd.CoalesceCommand): List[com.alvator.arch.cmd.Command] = {
    previous match {
      case prev: StateDragCommand if prev.s.id == s.id =>
        if (prev.from == to && prev.to == from) Nil
        else {
          List[com.alvator.arch.cmd.Command] {
            // With the same start, this to is kept; otherwise the merge spans prev.from to this
            // to, e.g. 2→5 then 5→7 gives 2→7.
            if (prev.from == from) StateDragCommand(focusedId, s, from, to, silent)
            else StateDragCommand(focusedId, s, prev.from, to, silent)
          }
        }
      case _ => List[com.alvator.arch.cmd.Command](this, previous)
    }
  }
}
