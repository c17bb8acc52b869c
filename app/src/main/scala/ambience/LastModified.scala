/*
 * Encodes and decodes a Long timestamp as a JSON object with a single "$date" field, so
 * LastModified(5) maps to {"$date": 5} and back.
 */
package ambience

import io.circe._

object LastModified {

  implicit val encodeLastModified: Encoder[LastModified] =
    new Encoder[LastModified] {
      final def apply(lm: LastModified): Json = Json.obj("$date" -> Json.fromLong(lm.value))
    }

  implicit val decodeLastModified: Decoder[LastModified] =
    new Decoder[LastModified] {
      final def apply(c: HCursor): Decoder.Result[LastModified] =
        // Decoding fails if "$date" is missing or does not hold a Long.
        c.downField("$date").as[Long].map(LastModified(_))
    }
}

final case class LastModified(value: Long)
