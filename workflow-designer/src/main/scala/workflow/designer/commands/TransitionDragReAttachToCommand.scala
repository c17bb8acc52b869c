/*
 * Moves the target end of a transition as an undoable command. doIt copies the transition with
 * newTo and undoIt copies it with oldTo. Either way the copy goes through updateTransition on the
 * focused graph, then through updateClientState. Consecutive drags of the same transition id are
 * coalesced.
 */
package workflow.designer.commands

import workflow.designer.WorkflowHelper.updateTransition
import workflow.model.{ State, StateMachineId, Transition }
import brarotra.{ Graph, NodeId }
import cats.instances.all._
import workflow.designer.ClientState

case class TransitionDragReAttachToCommand(focusedId: StateMachineId, y: Int, t: Transition, newTo: NodeId, oldTo: NodeId, val silent: Boolean = false)
    extends FocusedCommand
    with CoalesceCommand[TransitionDragReAttachToCommand] {

  def doIt(cs: ClientState, focused: Graph[State, Transition]) = {
    val newTransition = t.copy(to = newTo)
    updateClientState(cs, updateTransition(newTransition) runS focused value, newTransition)
  }

  def undoIt(): Unit =
    updateFocused { (cs, focused) =>
      val newTransition = t.copy(to = oldTo)
      updateClientState(cs, updateTransition(newTransition) runS focused value, newTransition).copy(silent = true)
    }

  def withPrevious(previous: com.alvator.arch.cmd.CoalesceCommand[_]) = previous match {
    case TransitionDragReAttachToCommand(_, _, pt, _, oldTo, _) if pt.id == t.id =>
      // For example, a drag from A to B followed by one from B back to A gives oldTo A and newTo
      // A, so both steps cancel out.
      if (oldTo == newTo) {
        List()
      } else {
        TransitionDragReAttachToCommand(focusedId, y, t, newTo, oldTo, silent) :: Nil
      }
    case _ =>
      List(this, previous)
  }

  def name = "TransitionDragReAttachToCommand"

}
