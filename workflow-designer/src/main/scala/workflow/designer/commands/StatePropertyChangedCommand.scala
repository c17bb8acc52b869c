/*
 * Wraps one state edit as an undoable command: doIt writes newState into the focused graph and
 * selects it, undoIt restores oldState with silent set, and withPrevious merges repeated edits.
 */
package workflow.designer.commands

import com.alvator.arch.cmd
import brarotra.Graph
import workflow.designer.*
import workflow.model.*

final case class StatePropertyChangedCommand(
  val focusedId: StateMachineId, propertyName: Option[String],
  newState: State, oldState: State, silent: Boolean = false
) extends Command with FocusedCommand with CoalesceCommand:
  def name: String = "StatePropertyChangedCommand"

  def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState =
    // runS keeps only the updated graph and drops the State action's result value.
    val state = updateClientState(cs, WorkflowHelper.updateState(newState).runS(focused).value,
      SelectionInfo(Some(newState)))
    state.copy(silent = false)

  def undoIt(): Unit = updateFocused((cs, focused) =>
    val state = updateClientState(cs, WorkflowHelper.updateState(oldState).runS(focused).value, oldState)
    state.copy(silent = true))

  // Consecutive edits of the same named property on the same state merge into one command
  def withPrevious(previous: cmd.CoalesceCommand): List[cmd.Command] = previous match
    // Both property names must be present and equal, and the previous edit must end on this
    // state's id; keeping prev.oldState means edits A→B then B→C merge into A→C, undone in one
    // step.
    case prev: StatePropertyChangedCommand if prev.propertyName.isDefined && propertyName.isDefined &&
      prev.newState.id == oldState.id && prev.propertyName.get == propertyName.get =>
      List(StatePropertyChangedCommand(focusedId, propertyName, newState, prev.oldState, silent))
    case _                                                                       => List(this, previous)
