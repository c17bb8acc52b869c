/*
 * Wraps chainset ids and names as separate string value types, each with a circe codec that writes
 * a bare JSON string and reads one back, so they serialize as plain strings rather than objects.
 */
package workflow.model

import io.circe.{Decoder, Encoder, Json}

object WorkflowChainsetId {
  implicit val codec: Encoder[WorkflowChainsetId] & Decoder[WorkflowChainsetId] =
    new Encoder[WorkflowChainsetId] with Decoder[WorkflowChainsetId] {
      def apply(a: WorkflowChainsetId): Json = Json.fromString(a.value)
      // Decoding fails with circe's error for any non-string JSON; any string is wrapped as-is,
      // without validation.
      def apply(c: io.circe.HCursor) = c.as[String].map(WorkflowChainsetId.apply)
    }
}
final case class WorkflowChainsetId(value: String) extends AnyVal

object WorkflowChainsetName {
  implicit val codec: Encoder[WorkflowChainsetName] & Decoder[WorkflowChainsetName] =
    new Encoder[WorkflowChainsetName] with Decoder[WorkflowChainsetName] {
      def apply(a: WorkflowChainsetName): Json = Json.fromString(a.value)
      // Mirrors the id codec, so names and ids share a wire format but stay distinct types in
      // code.
      def apply(c: io.circe.HCursor) = c.as[String].map(WorkflowChainsetName.apply)
    }
}
final case class WorkflowChainsetName(value: String) extends AnyVal
