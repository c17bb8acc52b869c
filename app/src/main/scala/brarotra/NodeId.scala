/*
 * Wraps an integer node id as a value class, serialized as a bare JSON number.
 */
package brarotra

import io.circe.Encoder
import io.circe.Decoder
import io.circe.HCursor
import io.circe.Json

final case class NodeId(value: Int) extends AnyVal

object NodeId {
  implicit val codec: Encoder[NodeId] & Decoder[NodeId] = new Encoder[NodeId] with Decoder[NodeId] {
    def apply(a: NodeId): Json = Json.fromInt(a.value)
    // Decoding fails with the cursor's error unless the value reads as an Int.
    def apply(c: HCursor): Decoder.Result[NodeId] = c.as[Int].map(NodeId(_))
  }
}
