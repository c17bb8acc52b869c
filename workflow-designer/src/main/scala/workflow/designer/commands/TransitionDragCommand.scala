/*
 * Makes a transition drag undoable: doIt calls moveTransition with to, undoIt calls it with from
 * and sets silent, and withPrevious merges drags of the same transition.
 */
package workflow.designer.commands

import com.alvator.arch.cmd
import brarotra.Graph
import workflow.designer.*
import workflow.model.*

final case class TransitionDragCommand(
  val focusedId: StateMachineId, t: Transition, from: Int, to: Int, silent: Boolean = false
) extends Command with FocusedCommand with CoalesceCommand:
  def name: String = "TransitionDragCommand"

  def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState =
    updateClientState(cs, WorkflowHelper.moveTransition(t, to).runS(focused).value, t)

  def undoIt(): Unit = updateFocused((cs, focused) =>
    val state = updateClientState(cs, WorkflowHelper.moveTransition(t, from).runS(focused).value, t)
    state.copy(silent = true)
  )

  // Drags of the same transition merge; a drag that reverses the previous one cancels both
  def withPrevious(previous: cmd.CoalesceCommand): List[cmd.Command] = previous match
    case prev: TransitionDragCommand if prev.t.id == t.id =>
      // A drag that reverses the previous one drops both, e.g. 1→2 then 2→1; otherwise the merged
      // drag starts at prev.from, so 1→2 then 2→3 becomes 1→3.
      if prev.from == to && prev.to == from then Nil
      else List(if prev.from == from then TransitionDragCommand(focusedId, t, from, to, silent)
      else TransitionDragCommand(focusedId, t, prev.from, to, silent))
    case _ => List(this, previous)
