/*
 * Gives a string value class one circe codec that uses a bare JSON string, not a wrapping object.
 */
package workflow.model

import io.circe.Decoder
import io.circe.Encoder
import io.circe.HCursor
import io.circe.Json

final case class TimeUnit(value: String) extends AnyVal
object TimeUnit {
  implicit val codec: Encoder[TimeUnit] with Decoder[TimeUnit] =
    new Encoder[TimeUnit] with Decoder[TimeUnit] {
      def apply(n: TimeUnit): Json = Json.fromString(n.value)

      def apply(c: HCursor): Decoder.Result[TimeUnit] =
        // Any non-string JSON fails to decode.
        c.as[String].map(TimeUnit(_))
    }
}
