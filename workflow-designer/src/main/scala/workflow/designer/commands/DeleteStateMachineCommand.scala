/*
 * Removes a state machine and its memento from the client state and moves focus to the first
 * remaining machine. The removed machine, its position and its memento are held in mutable fields
 * so undo can splice them back and refocus on it. Undo depends on doIt having found the machine
 * and filled those fields.
 */
package workflow.designer.commands

import workflow.designer.ClientState
import workflow.designer.StateMachineMemento
import workflow.model.StateMachine
import workflow.model.StateMachineId

case class DeleteStateMachineCommand(
  focused: StateMachineId,
  silent: Boolean = false) extends Command with StateMachineCommand {

  private var deletedSM: StateMachine = _
  private var deletedIdx: Int = _
  private var deletedMemento: StateMachineMemento = _

  def name = "DeleteStateMachineCommand"

  override def doIt(cs: ClientState) = {
    // All three lookups must succeed; otherwise the client state is returned unchanged.
    val res = for {
      sm <- cs.workflow.stateMachines.find(_.id == focused)
      mem <- cs.mementos.get(focused)
      first <- cs.workflow.stateMachines.headOption
    } yield (sm, mem, first)

    res map {
      case (sm, mem, first) =>
        deletedIdx = cs.workflow.stateMachines.indexWhere(_.id == focused)
        deletedSM = sm
        deletedMemento = mem
        val smList = cs.workflow.stateMachines.filterNot(_.id == focused)
        val mems = cs.mementos - focused
        val state = updateClientState(cs, smList, mems)
        // If no machine is left, focus falls back to the old head, which is then the deleted
        // machine itself.
        state.copy(focusedId = smList.headOption.getOrElse(first).id)
    } getOrElse cs
  }

  def undoIt() =
    updateState { cs =>
      // A patch that replaces zero elements inserts at the old index; index 2 in [a,b,d] gives
      // [a,b,c,d].
      val smList = cs.workflow.stateMachines.patch(deletedIdx, List(deletedSM), 0)
      val id = deletedSM.id
      val mems = cs.mementos + (id -> deletedMemento)
      val state = updateClientState(cs, smList, mems)
      state.copy(focusedId = focused, silent = true)
    }
}
