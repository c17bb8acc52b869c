/*
 * Base for commands that edit the graph of one focused state machine. updateFocused looks up that
 * graph by focusedId and passes it with the client state to fn; if no graph is found, the state is
 * left unchanged. doIt and redoIt differ only in the silent flag they set. The updateClientState
 * overloads write the new graph first and then set the selection.
 */
package workflow.designer.commands

import brarotra.Graph
import workflow.designer.{ ClientState, SelectionInfo }
import workflow.model.{ Selectable, State, StateMachineId, Transition }

trait FocusedCommand extends Command {

  def focusedId: StateMachineId

  def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState

  /**
   * The first run is not silent; redoIt repeats the same edit with silent set to true.
   */
  def doIt(): Unit = updateFocused { (cs, focused) =>
    doIt(cs, focused).copy(silent = false)
  }

  def redoIt(): Unit = updateFocused { (cs, focused) =>
    doIt(cs, focused).copy(silent = true)
  }

  def updateFocused(fn: (ClientState, Graph[State, Transition]) => ClientState): Unit = {
    updateState { cs =>
      ClientState.getFocusedGraph(cs, focusedId).map { g =>
        fn(cs, g)
      }.getOrElse(cs)
    }
  }

  def updateClientState(cs: ClientState, focused: Graph[State, Transition], info: SelectionInfo): ClientState = {
    val c1 = ClientState.updateFocusedGraph(cs, focused)
    ClientState.updateFocusedSelectionInfo(c1, info)
  }

  /**
   * Clears the selection by passing an empty SelectionInfo.
   */
  def updateClientState(cs: ClientState, focused: Graph[State, Transition]): ClientState = {
    val c1 = ClientState.updateFocusedGraph(cs, focused)
    ClientState.updateFocusedSelectionInfo(c1, SelectionInfo())
  }

  /**
   * Selects sel, and asks to scroll to it only when scrollTo is true.
   */
  def updateClientState(cs: ClientState, focused: Graph[State, Transition], sel: Selectable,
    scrollTo: Boolean = false): ClientState = {
    val c1 = ClientState.updateFocusedGraph(cs, focused)
    ClientState.updateFocusedSelectionInfo(c1, SelectionInfo(Some(sel), scrollTo))
  }
}
