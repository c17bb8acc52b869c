/*
 * Builds an issue workflow as a graph of six labelled states and ten labelled transitions by
 * threading the graph through cats State steps, then round-trips it through circe JSON and prints
 * the transition labels leaving "Fixed". build must be run first, from IT.pure, to produce the
 * graph that buttons then reads.
 */
package brarotra.demo

import brarotra.{Graph, GraphSystem, NodeId}

import io.circe.generic.auto.*
import io.circe.parser.decode
import io.circe.syntax.*
import io.circe.{Decoder, Encoder}

object IssueTracker {

  // 1. System Definition
  val IT: GraphSystem[State, Transition] = new GraphSystem[State, Transition]
  import IT.*

  /**
   * Brought into implicit scope so circe's derived codecs can encode and decode NodeId fields.
   */
  implicit val nodeIdCodec: Encoder[NodeId] & Decoder[NodeId] = NodeId.codec

  // 2. Arbitrary data structure creation

  def newState(label: String)(id: NodeId): State = State(id, label)
  /**
   * Curried so the label is fixed here and the endpoints are supplied by link.
   */
  def newTransition(label: String)(from: NodeId, to: NodeId): Transition =
    Transition(from, to, label)

  def build: cats.data.State[Type, Unit] = for {
    start <- add(newState("Start"))
    open <- add(newState("Open"))
    fixed <- add(newState("Fixed"))
    wontFix <- add(newState("WontFix"))
    closed <- add(newState("Closed"))
    stop <- add(newState("Stop"))
    _ <- link(newTransition("Open Issue"))(start.id, open.id)
    // A self-loop: reassigning keeps the issue Open.
    _ <- link(newTransition("Reassign"))(open.id, open.id)
    _ <- link(newTransition("Fix"))(open.id, fixed.id)
    _ <- link(newTransition("Reject"))(fixed.id, open.id)
    _ <- link(newTransition("Close"))(fixed.id, closed.id)
    _ <- link(newTransition("Won't Fix"))(open.id, wontFix.id)
    _ <- link(newTransition("Re-Open"))(wontFix.id, open.id)
    _ <- link(newTransition("Confirm"))(wontFix.id, closed.id)
    _ <- link(newTransition("Re-Open"))(closed.id, open.id)
    _ <- link(newTransition("Archive"))(closed.id, stop.id)
  } yield {}

  def buttons(id: NodeId): cats.data.State[Type, Set[String]] =
    // toSet merges duplicate labels among outgoing edges.
    outgoingEdges(id).map(_.map(_.label).toSet)

  def nodeWithLabel(label: String): cats.data.State[Type, Option[State]] =
    find(n => n.label == label)

  def buttons(state: String): cats.data.State[Type, Set[String]] =
    for {
      optN <- find(_.label == state)
      // An unknown label yields an empty set instead of failing.
      labels <- optN.map(n => buttons(n.id)).getOrElse(cats.data.State.pure(Set.empty))
    } yield labels

  // 3. Run the state
  def main(args: Array[String]): Unit = {
    // runS keeps only the final graph, dropping build's Unit result.
    val issueTracker = build.runS(IT.pure).value

    // 4. JSON round trip
    val json = issueTracker.asJson.noSpaces
    println("JSON Representation")
    println(json)

    // Decoding yields an Either, so a failed parse prints as a Left.
    val loaded = decode[Graph[State, Transition]](json)
    println("Internal Representation")
    println(loaded)

    println("Traversal from Fixed")
    // Per build's links, Fixed leads out via Reject and Close.
    println(buttons("Fixed").runA(issueTracker).value)
  }
}
