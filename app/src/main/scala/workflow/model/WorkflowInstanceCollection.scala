/*
 * Wraps a string in a value class whose one circe codec writes and reads the raw string unchanged.
 */
package workflow.model

import io.circe.{Decoder, Encoder, HCursor, Json}

object WorkflowInstanceCollection {
  // Encodes and decodes the wrapper as a bare JSON string
  implicit val codec: Encoder[WorkflowInstanceCollection] & Decoder[WorkflowInstanceCollection] =
    new Encoder[WorkflowInstanceCollection] with Decoder[WorkflowInstanceCollection] {
      final def apply(a: WorkflowInstanceCollection): Json = Json.fromString(a.value)

      // Non-string JSON such as 5 fails with circe's decoding error, and no wrapper is built.
      final def apply(c: HCursor): Decoder.Result[WorkflowInstanceCollection] = c.as[String].map(WorkflowInstanceCollection(_))
    }
}

final case class WorkflowInstanceCollection(value: String) extends AnyVal
