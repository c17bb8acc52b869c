/*
 * Wraps workflow names in a value class whose circe codec reads and writes a bare JSON string.
 */
package workflow.model

import io.circe.{Decoder, Encoder}

object WorkflowName {
  implicit val codec: Encoder[WorkflowName] & Decoder[WorkflowName] = new Encoder[WorkflowName] with Decoder[WorkflowName] {
    def apply(n: WorkflowName) =
      io.circe.Json.fromString(n.value)

    // Any JSON value that is not a string yields a decoding failure.
    def apply(c: io.circe.HCursor): Decoder.Result[WorkflowName] =
      c.as[String].map(WorkflowName(_))
  }
}

final case class WorkflowName(value: String) extends AnyVal
