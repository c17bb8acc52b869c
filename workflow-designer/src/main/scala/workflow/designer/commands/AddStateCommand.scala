/*
 * Adds a new state named "(New State)" to the focused state machine graph as an undoable command.
 * doIt creates the state, moves it just after the selected state if there is one, and records the
 * state and its final index in mutable fields. undoIt deletes that state by id and restores the
 * original selection, and redoIt reinserts it at the recorded index. Both read those fields, so
 * doIt must run first.
 */
package workflow.designer.commands

import workflow.designer.SelectionInfo
import workflow.designer.ClientState
import workflow.model.StateMachineId
import workflow.designer.WorkflowHelper
import workflow.model.State
import workflow.model.Transition
import brarotra.Graph

case class AddStateCommand(
  val focusedId: StateMachineId,
  sel: SelectionInfo,
  val silent: Boolean = false
  ) extends Command with FocusedCommand {
  
  /**
   * These are set only by doIt and stay unset until it runs.
   */
  private var addedState: State = _
  private var addedIdx: Int = _
  
  def name: String = "AddStateCommand"
  
  import ClientState._
  
  def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState = {
    getFocusedGraph(cs, focusedId).map{ f =>
      // Insert the new state right after the selected one, unless it is already last
      val (sm1, newS1) = sel.selection() match {
        case Some(s: State) => {
          val idx = f.nodes.indexOf(s)
          // With five nodes and index 4 selected, no move is made. With index 2 selected, the new
          // state is moved to index 3.
          if (idx == f.nodes.size - 1)
            newState(focused)
          else {
            val (sm, newS) = newState(focused)
            WorkflowHelper.moveState(newS, idx + 1).run(sm).value
          }
        }
        case _ => newState(focused)
      }
      addedState = newS1
      // This is the index after any move, so redoIt puts the state back in the same position.
      addedIdx = sm1.nodes.indexOf(newS1)
        
      updateClientState(cs, sm1, newS1, true)
    }.getOrElse(cs)
  }
  
  def undoIt() = updateFocused{ (cs, focused) =>
    // The selection captured at construction is restored, and the client state is marked dirty.
    val sm = WorkflowHelper.deleteState(addedState.id).runS(focused).value
    val state = updateClientState(cs, sm, sel)
    state.copy(dirty = true)
  }
  
  def redoIt() = updateFocused{ (cs, focused) =>
    val sm = WorkflowHelper.insertState(addedState, addedIdx).runS(focused).value
    val state = updateClientState(cs, sm, addedState)
    state.copy(dirty = true)
  }
  
  def newState(focused: Graph[State, Transition]): (Graph[State, Transition], State) = 
    WorkflowHelper.addNewState("(New State)").run(focused).value
}
