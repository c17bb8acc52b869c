/*
 * Builds and edits workflow graphs of State nodes and Transition edges through the shared
 * StateMachine IT, and converts them to and from JSON with circe. Most helpers wrap one IT
 * operation and return a step that callers chain in a for-comprehension and run against a starting
 * graph, as buildDefault does.
 */
package workflow.designer

import io.circe.*
import io.circe.parser.*
import io.circe.syntax.*
import io.circe.generic.auto.*
import brarotra.{Graph, NodeId}
import workflow.model.*

object WorkflowHelper:

  val nodeIdCodec: Decoder[NodeId] = NodeId.codec

  val IT: StateMachine[State, Transition] = new StateMachine[State, Transition]()

  val defaultStateMachine: Graph[State, Transition] =
    // Runs buildDefault from IT.pure() and keeps only the final graph, dropping the unit result.
    buildDefault.runS(IT.pure()).value

  /**
   * The transitions use the ids yielded by the three addState steps, so each state must be added
   * before any transition that refers to it.
   */
  def buildDefault =
    for
      start <- addState("Start", Some(Start))
      run   <- addState("Running")
      stop  <- addState("Stop", Some(Stop))
      _     <- addTransition("starting", start.id, run.id)
      _     <- addTransition("stopping", run.id, stop.id)
    yield ()

  def insertState(s: State, idx: Int) = IT.insert(s, idx)

  def addState(label: String, stateType: Option[StateType] = None) =
    // The id that IT allocates becomes the new state's id through id.value.
    IT.add(id => newState(label, stateType, id.value))

  def addNewState(label: String, stateType: Option[StateType] = None) =
    IT.addState(id => newState(label, stateType, id.value))

  def deleteState(nodeId: Int) = IT.delete(nodeId)

  def moveState(state: State, toIdx: Int) = IT.moveState(state, toIdx)

  def updateState(state: State) = IT.updateState(state)

  def deleteTransition(transitionId: Int) = IT.deleteEdge(transitionId)

  def addTransition(label: String, from: Int, to: Int) =
    IT.addEdge(id => newTransition(label, from, to, id.value))

  // Transition whose both ends point at node 0
  def addTransition(label: String) =
    val machine       = IT
    val (from, to)    = (NodeId(0), NodeId(0))
    machine.addEdge(id => newTransition(label, from.value, to.value, id.value))

  def insertTransition(t: Transition, idx: Int) = IT.insert(t, idx)

  def moveTransition(t: Transition, toIdx: Int) = IT.moveEdge(t, toIdx)

  def updateTransition(t: Transition) = IT.updateEdge(t)

  def newState(label: String, stateType: Option[StateType], id: Int) = State(id, label, stateType)

  def newTransition(label: String, from: Int, to: Int, id: Int) = Transition(id, from, to, label)

  /**
   * Pretty-prints with four-space indentation.
   */
  def asJSON(sm: Graph[State, Transition]): String = sm.asJson.spaces4

  // Falls back to the default machine when the JSON cannot be decoded
  def asStateMachine(json: Json): Graph[State, Transition] =
    // Decodes from the compact string form of the given Json.
    val result = decode[Graph[State, Transition]](json.noSpaces)
    result match
      case Right(sm)  => sm
      case Left(err)  =>
        // The error goes only to standard output, so a caller receives the default graph with no
        // sign that decoding failed.
        println(err.getMessage)
        defaultStateMachine
