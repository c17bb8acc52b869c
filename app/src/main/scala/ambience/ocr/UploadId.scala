/*
 * Wraps an upload identifier string, written to JSON as a bare string rather than an object.
 */
package ambience.ocr

import io.circe.{Decoder, Encoder, Json}

object UploadId {
  implicit val codec: Encoder[UploadId] & Decoder[UploadId] =
    new Encoder[UploadId] with Decoder[UploadId] {
      def apply(a: UploadId): Json = Json.fromString(a.value)
      // Decoding fails unless the JSON value is a string.
      def apply(c: io.circe.HCursor): Decoder.Result[UploadId] = c.as[String].map(UploadId(_))
    }
}

final case class UploadId(value: String) extends AnyVal
