/*
 * Gives a string-wrapping value class one circe codec that acts as both Encoder and Decoder.
 */
package workflow.model

import io.circe.{Decoder, Encoder, HCursor, Json}

object WorkflowInstanceDB {
  // Encodes and decodes the wrapper as a bare JSON string
  implicit val codec: Encoder[WorkflowInstanceDB] & Decoder[WorkflowInstanceDB] =
    new Encoder[WorkflowInstanceDB] with Decoder[WorkflowInstanceDB] {
      final def apply(a: WorkflowInstanceDB): Json = Json.fromString(a.value)

      // Reading the JSON string "db1" gives WorkflowInstanceDB("db1"), and any other JSON type
      // fails.
      final def apply(c: HCursor): Decoder.Result[WorkflowInstanceDB] = c.as[String].map(WorkflowInstanceDB(_))
    }
}

final case class WorkflowInstanceDB(value: String) extends AnyVal
