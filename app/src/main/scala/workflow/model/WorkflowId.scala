/*
 * Wraps a workflow id string in a value class whose single circe codec writes and reads a bare
 * JSON string.
 */
package workflow.model

import io.circe.*

object WorkflowId {
  implicit val codec: Encoder[WorkflowId] with Decoder[WorkflowId] =
    new Encoder[WorkflowId] with Decoder[WorkflowId] {
      def apply(a: WorkflowId): Json = Json.fromString(a.value)

      // Decoding fails for any JSON value other than a string, such as a number or an object.
      def apply(c: HCursor): Decoder.Result[WorkflowId] =
        c.as[String](Decoder.decodeString).map(WorkflowId(_))
    }
}

final case class WorkflowId(value: String) extends AnyVal
