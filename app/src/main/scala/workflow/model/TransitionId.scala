/*
 * Wraps an integer as a value class whose single circe encoder-decoder maps it to and from a bare
 * JSON number.
 */
package workflow.model

import io.circe.Decoder
import io.circe.Encoder
import io.circe.HCursor
import io.circe.Json

final case class TransitionId(value: Int) extends AnyVal

object TransitionId {
  implicit val codec: Encoder[TransitionId] with Decoder[TransitionId] =
    new Encoder[TransitionId] with Decoder[TransitionId] {
      def apply(n: TransitionId): Json = Json.fromInt(n.value)

      def apply(c: HCursor): Decoder.Result[TransitionId] =
        // Fractional or out-of-range numbers fail to decode.
        c.as[Int].map(TransitionId(_))
    }
}
