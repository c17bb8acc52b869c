/*
 * Builds the default JSON document for a new workflow, with one state machine named "Main" whose
 * graph holds three states (Start, Running, Stop) linked by a "start" and a "stop" transition. The
 * states and transitions are serialized through their circe encoders by buildNode and buildEdge.
 * The graph is fixed once when the object is initialized, while buildDefaultJSON adds a fresh
 * random id each time it is called.
 */
package ambience
package workflow.management

import _root_.workflow.model._

import com.alvator.arch.LoggingHelper2
import brarotra.NodeId
import io.circe.Json
import io.circe.syntax._

object Util extends LoggingHelper2 {

  val EmptyString = Json.fromString("")

  val startNode = State(NodeId(0), "Start", Some(_root_.workflow.model.Start))
  val runningNode = State(NodeId(2), "Running")
  val stopNode = State(NodeId(1), "Stop", Some(_root_.workflow.model.Stop))

  /**
   * Object vals initialize top to bottom, so this line must stay below the three states; moved
   * above them, it would encode null.
   */
  val nodes = Json.fromValues(List(buildNode(startNode), buildNode(runningNode), buildNode(stopNode)))

  /**
   * Transition ids 3 and 4 continue after node ids 0–2, so every element of the graph gets its own
   * number.
   */
  val startEdge = Transition(TransitionId(3), NodeId(0), NodeId(2), "starting", event = Some(EventName("start")))
  val stopEdge = Transition(TransitionId(4), NodeId(2), NodeId(1), "stopping", event = Some(EventName("stop")))

  val edges = Json.fromValues(List(buildEdge(startEdge), buildEdge(stopEdge)))

  /**
   * serialId 4 equals the highest id assigned above (stopEdge).
   */
  val Graph = Json.obj(
    "serialId" -> Json.fromInt(4),
    "nodes" -> nodes,
    "edges" -> edges)

  /**
   * Each call yields a different stateMachines id, because a new UUID is generated every time.
   */
  def buildDefaultJSON(): Json = Json.obj(
    "version" -> Json.fromString("2.0"),
    "name" -> EmptyString,
    "database" -> EmptyString,
    "collection" -> EmptyString,
    "chainsetId" -> EmptyString,
    "owner" -> EmptyString,
    "enabled" -> Json.fromBoolean(true),
    "keywords" -> Json.fromValues(Nil),
    "access" -> Json.obj("roles" -> Json.fromValues(Nil)),
    "stateMachines" -> Json.fromValues(
      List(Json.obj(
        "id" -> Json.fromString(java.util.UUID.randomUUID().toString),
        "name" -> Json.fromString("Main"),
        "initZoom" -> Json.fromInt(100),
        "graph" -> Graph))))

  def buildNode(n: State): Json = n.asJson
  def buildEdge(t: Transition): Json = t.asJson
}
