/*
 * Records one edit to a transition's properties as an undoable command. doIt writes newTransition
 * into the focused graph through updateTransition and refreshes the client state. undoIt writes
 * oldTransition back through updateFocused and flags that state silent. withPrevious merges runs
 * of edits to one property into a single undo step.
 */
package workflow.designer.commands

import com.alvator.arch.cmd.{CoalesceCommand => BaseCoalesceCommand, Command => BaseCommand}
import brarotra.Graph
import workflow.designer.{ClientState, WorkflowHelper}
import workflow.model.{State, StateMachineId, Transition}

case class TransitionPropertyChangedCommand(focusedId: StateMachineId,
                                            propertyName: Option[String], newTransition: Transition, oldTransition: Transition,
                                            silent: Boolean = false)
  extends Command with FocusedCommand with CoalesceCommand {

  override def name: String = "TransitionPropertyChangedCommand"

  import WorkflowHelper._

  override def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState = {
    updateClientState(cs, updateTransition(newTransition).runS(focused).value, newTransition)
  }
  override def undoIt(): Unit = {
    updateFocused { (cs, focused) =>
      val s = updateClientState(cs, updateTransition(oldTransition).runS(focused).value, oldTransition)
      s.copy(silent = true)
    }
  }
  // Consecutive edits of the same property on the same transition collapse into a single command
  override def withPrevious(previous: BaseCoalesceCommand): List[BaseCommand] = {
    previous match {
      case prev: TransitionPropertyChangedCommand =>
        (prev.propertyName, propertyName) match {
          case (Some(prevPn), Some(pn)) if prev.newTransition.id == newTransition.id && prevPn == pn =>
            // Example: "label" edited A→B, then B→C, becomes one command with new C and old A, so
            // one undo restores A.
            List(TransitionPropertyChangedCommand(focusedId, propertyName, newTransition, prev.oldTransition, silent))
          // A None property name on either side never merges, and edits to different transitions
          // or properties stay separate.
          case _ => List(this, previous)
        }
      case _ => List(this, previous)
    }
  }
}
