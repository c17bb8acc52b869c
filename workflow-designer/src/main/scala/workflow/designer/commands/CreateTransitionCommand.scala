package workflow.designer.commands

import brarotra.Graph
import workflow.designer.{ClientState, EditMode, SelectionInfo, WorkflowHelper}
import workflow.model.{State, StateMachineId, Transition}

//a new transition always belongs to the focused state machine
final case class CreateTransitionCommand(focusedId: StateMachineId, sel: SelectionInfo, idxOpt: Option[Int], from: State, to: State, silent: Boolean = false) extends Command with FocusedCommand {
  /**
   * set only by doIt, so undoIt and redoIt assume doIt ran first
   */
  private var addedTransition: Transition = _
  private var addedIdx: Int = _

  //add the transition to focused sm
  override def doIt(cs: ClientState, focused: Graph[State, Transition]): ClientState = {
    //if idxOpt is defined, the new transition will be moved right after this index after creation
    val (sm, newT) = idxOpt match {
      case Some(idx) =>
        val (sm, newT) = newTransition(focused)
        // target is idx + 1, e.g. idx 2 puts the new transition at position 3
        WorkflowHelper.moveTransition(newT, idx + 1).run(sm).value
      case None =>
        newTransition(focused)
    }

    addedTransition = newT
    // index is taken after any move, so redo puts the transition back where it ended up, not where
    // addTransition appended it
    addedIdx = sm.edges.indexOf(newT)
    updateClientState(cs, sm, newT, scrollTo = true).copy(editMode = EditMode)
  }

  //delete the transition
  override def undoIt(): Unit =
    updateFocused { (cs, focused) =>
      // without a focused selection, undo leaves the client state unchanged
      ClientState.getFocusedSelectionInfo(cs).map { _ =>
        val sm = WorkflowHelper.deleteTransition(addedTransition.id).runS(focused).value
        updateClientState(cs, sm, sel).copy(scrollTo = true)
      }.getOrElse(cs)
    }

  //insert the transition again at its previous index
  override def redoIt(): Unit =
    updateFocused { (cs, focused) =>
      // reinserts the same transition object, so its id still matches for a later undo
      val sm = WorkflowHelper.insertTransition(addedTransition, addedIdx).runS(focused).value
      updateClientState(cs, sm, addedTransition).copy(editMode = EditMode, scrollTo = true)
    }

  def newTransition(focused: Graph[State, Transition]): (Graph[State, Transition], Transition) =
    WorkflowHelper.addTransition("(new transition)", from.id, to.id).run(focused).value

  override def name = "CreateTransitionCommand"
}
