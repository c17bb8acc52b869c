/*
 * Editor state for the designer: a workflow, mementos keyed by state machine id, and the focused
 * id. The companion gives an empty default and extension methods that return changed copies;
 * focused variants pass focusedId to the id-taking versions.
 */
package workflow.designer

import workflow.model.*
import workflow.model.State
import workflow.model.Transition
import brarotra.Graph
import cats.syntax.all.*

final case class ClientState(
    workflow: Workflow,
    mementos: Map[StateMachineId, StateMachineMemento],
    focusedId: StateMachineId,
    mode: Mode = EditMode,
    isUndoRedo: Boolean = false,
    saving : Boolean = false,
    override val lastChange: Option[Long] = None,
) extends AutoSaveManager.ClientState

object ClientState:

  val wf: Workflow = Workflow(
    WorkflowId(""),
    WorkflowName(""),
    "",
    WorkflowInstanceDB(""),
    WorkflowInstanceCollection(""),
    WorkflowChainsetId(""),
    List()
  )
  /**
   * Has no mementos, so getFocusedMemento and getFocusedSelectionInfo yield None here.
   */
  val defaultState: ClientState = ClientState(wf, Map.empty, StateMachineId(""))

  extension (cs: ClientState)

    def getFocusedGraph(id: StateMachineId): Option[Graph[State, Transition]] =
      // Looks up the given id, not focusedId; None when no state machine matches.
      cs.workflow.stateMachines.find(_.id == id).map(_.graph)

    def getFocusedSelectionInfo: Option[SelectionInfo] = cs.getFocusedMemento.map(_.selectionInfo)

    def getFocusedMemento: Option[StateMachineMemento] = cs.mementos.get(cs.focusedId)

    def updateFocusedGraph(graph: Graph[State, Transition]): ClientState = cs.updateGraph(cs.focusedId, graph)

    def updateGraph(focusedId: StateMachineId, graph: Graph[State, Transition]): ClientState =
      // Each machine with a matching id gets the new graph; with no match the list is unchanged.
      val smList = cs.workflow.stateMachines.map(sm => if sm.id == focusedId then sm.copy(graph = graph) else sm)
      cs.updateStateMachines(smList)

    def updateStateMachines(smList: List[StateMachine]): ClientState = cs.copy(workflow =
      cs.workflow.copy(
        stateMachines = smList
      )
    )

    def updateFocusedSelectionInfo(info: SelectionInfo): ClientState =
      cs.updateFocusedSelectionInfo(cs.focusedId, info)

    def updateFocusedSelectionInfo(focusedId: StateMachineId, info: SelectionInfo): ClientState =
      // A missing id maps to None, so no memento is created; selection info only updates existing
      // mementos.
      cs.copy(mementos = cs.mementos.updatedWith(focusedId) {
        case Some(v) => v.copy(selectionInfo = info).some
        case None    => None
      })

    /**
     * Inserts or replaces the focused id's memento.
     */
    def updateFocusedMemento(mem: StateMachineMemento): ClientState = cs.copy(mementos = cs.mementos.updated(cs.focusedId, mem))
