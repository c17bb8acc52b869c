/*
 * Moves the source end of a transition to another node as an undoable command. doIt copies the
 * transition with newFrom, runs updateTransition over the focused graph and passes the resulting
 * graph to updateClientState. undoIt does the same with oldFrom and marks the state silent.
 * withPrevious folds repeated drags of one transition into a single step.
 */
package workflow.designer.commands

import workflow.designer.WorkflowHelper.updateTransition
import workflow.model.{ State, StateMachineId, Transition }
import brarotra.{ Graph, NodeId }

import cats.instances.all._
import workflow.designer.ClientState

case class TransitionDragReAttachFromCommand(focusedId: StateMachineId, y: Int, t: Transition, newFrom: NodeId, oldFrom: NodeId, val silent: Boolean = false)
    extends FocusedCommand
    with CoalesceCommand[TransitionDragReAttachFromCommand] {

  def doIt(cs: ClientState, focused: Graph[State, Transition]) = {
    val newTransition = t.copy(from = newFrom)
    updateClientState(cs, updateTransition(newTransition) runS focused value, newTransition)
  }

  def undoIt(): Unit =
    updateFocused { (cs, focused) =>
      val newTransition = t.copy(from = oldFrom)
      updateClientState(cs, updateTransition(newTransition) runS focused value, newTransition).copy(silent = true)
    }

  def withPrevious(previous: com.alvator.arch.cmd.CoalesceCommand[_]) = previous match {
    // This oldFrom is bound from the previous command and shadows the field, so a merged command
    // keeps the earliest origin.
    case TransitionDragReAttachFromCommand(_, _, pt, _, oldFrom, _) if pt.id == t.id =>
      if (oldFrom == newFrom) {
        List()
      } else {
        TransitionDragReAttachFromCommand(focusedId, y, t, newFrom, oldFrom, silent) :: Nil
      }
    case _ =>
      List(this, previous)
  }

  def name = "TransitionDragReAttachFromCommand"
}
