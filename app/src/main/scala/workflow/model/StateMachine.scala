/*
 * Defines the string-wrapping id and name types of a state machine, each with a hand-written circe
 * codec that reads and writes the bare string. It also defines the state machine record, which
 * joins these two values with an initial zoom and a graph of states and transitions.
 */
package workflow
package model 

import io.circe.*
import brarotra.Graph

object StateMachineId:
  /**
   * Encodes to a plain JSON string, not an object, so StateMachineId("a") becomes "a". Decoding
   * fails on any value that is not a string.
   */
  implicit val codec: Encoder[StateMachineId] & Decoder[StateMachineId] =
    new Encoder[StateMachineId] with Decoder[StateMachineId] {
      def apply(a: StateMachineId): Json = Json.fromString(a.value)
      def apply(c: HCursor): Decoder.Result[StateMachineId] =
        c.as[String].map(StateMachineId(_))
    }

final case class StateMachineName(value: String) extends AnyVal

object StateMachineName:
  /**
   * Uses the same bare-string encoding as the id codec.
   */
  implicit val codec: Encoder[StateMachineName] & Decoder[StateMachineName] =
    new Encoder[StateMachineName] with Decoder[StateMachineName] {
      def apply(a: StateMachineName): Json = Json.fromString(a.value)
      def apply(c: HCursor): Decoder.Result[StateMachineName] =
        c.as[String].map(StateMachineName(_))
    }

final case class StateMachineId(value: String) extends AnyVal

final case class StateMachine(
  id: StateMachineId,
  name: StateMachineName,
  initZoom: Zoom,
  graph: Graph[State, Transition]
)
