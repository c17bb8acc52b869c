package ambience.workflow.engine

import brarotra.NodeId
import io.circe.Json
import workflow.model._
import JsonLenses._

object JsonUtils {

  /** pick up wfi id from json state */
  def getId(json: Json): Either[String, WorkflowInstanceId] = {
    IdLens.getOption(json)
      .map(WorkflowInstanceId(_))
      .toRight(s"id not found in $json")
  }

  def getWorkflowId(json: Json): Either[String, WorkflowId] = {
    WFIdLens.getOption(json)
      .map(WorkflowId(_))
      .toRight(s"workflowId not found in $json")
  }

  /** pick up state machine id from json state */
  def getStateMachineId(json: Json): Either[String, StateMachineId] = {
    SMIdLens.getOption(json)
      .map(StateMachineId(_))
      .toRight(s"stateMachineId not found in $json")
  }

  /** look up start state node ids of all state machines */
  def getStartStateNodeIds(workflow: Workflow): List[(StateMachineId, NodeId)] = {
    workflow.stateMachines.flatMap { sm =>
      // Only the first Start node of each machine is used, and machines without a Start node are
      // left out of the list.
      sm.graph.nodes.find(_.stateType.contains(Start)).map { n =>
        (sm.id, n.id)
      }
    }
  }

  /** get current node id of a given state machine from workflow instance state */
  def getCurrentStateMachineNodeId(json: Json, smId: StateMachineId): Either[String, NodeId] =
    for {
      state <- getStateMachineState(json, smId)
      nId <- getNodeId(state)
    } yield nId

  /** get workflow instance state of a given state machine */
  def getStateMachineState(json: Json, smId: StateMachineId): Either[String, Json] =
    // If several states match, only the first is returned.
    SMStateLens(smId).json.headOption(json)
      .toRight(s"StateMachine State not found for smId $smId")

  def getStateMachineStateNyName(json: Json, name: String): Either[String, Json] =
    SMStateByNameLens(name).json.headOption(json)
      .toRight(s"StateMachine State not found by name $name")

  def modifyStateMachineStates(json: Json, modifyFN: Json => Json): Json = {
    // A missing or non-array states value is treated as an empty vector.
    val values = StatesLens.arr.getOption(json).getOrElse(Vector.empty).map(modifyFN)
    StatesLens.arr.replace(values)(json)
  }

  /** extract node id from a state */
  def getNodeId(json: Json): Either[String, NodeId] = {
    NodeIdLens.getOption(json)
      .map(NodeId(_))
      .toRight(s"nodeId not found in $json")
  }

  /** Remove elxEvent and _elxIdx from json wfi state. */
  def cleanForSave(wfiState: Json): Json =
    // mapObject leaves a non-object state unchanged.
    wfiState.mapObject( obj =>
      obj.remove("elxEvent")
        .remove("_elxIdx")
    )

  /** get elxevent from wfiState, or an empty object if absent. */
  def getElxEvent(wfiState: Json): Json =
    // A field that is present but null yields Json null, not an empty object.
    wfiState.hcursor.downField("elxEvent").focus.getOrElse(Json.obj())

  def prepareState(wf: Workflow, wfiState: Json): Json = {
    // Unlike cleanForSave, this keeps elxEvent and removes only _elxIdx.
    val j1 = wfiState.mapObject(_.remove("_elxIdx"))
    augmentStateMachineStates(wf, j1)
  }

  /** augment json state with domain objects coming from wf */
  def augmentStateMachineStates(wf: Workflow, wfiState: Json): Json = {
    modifyStateMachineStates(wfiState, augumentState(wf))
  }

  /** replace a state machine state with its base state, if its machine and node are found in wf */
  def augumentState(wf: Workflow)(json: Json): Json = {
    (for {
      smId <- getStateMachineId(json).toOption
      nId  <- getNodeId(json).toOption
      sm <- wf.stateMachines.find(_.id == smId)
      node <- sm.graph.nodes.find(_.id == nId)
    } yield baseState(sm, nId, node.label)).getOrElse(json)
  }

  def baseState(sm: StateMachine, nId: NodeId, nodeName: String): Json = Json.obj(
    "stateMachineId" -> Json.fromString(sm.id.value) ,
    "name" -> Json.fromString(sm.name.value) ,
    "nodeId" -> Json.fromInt(nId.value),
    "nodeName" -> Json.fromString(nodeName)
  )

  /** current timestamp as json value */
  def timestamp(): Json = {
    val ts = System.currentTimeMillis()
    // The milliseconds are written as a decimal string inside $date.$numberLong, in MongoDB
    // extended JSON form.
    Json.obj("$date" -> Json.obj(
      "$numberLong" -> Json.fromString(ts.toString)
    ))
  }

}
