/*
 * Wraps an image identifier string and gives it a circe codec that writes it as a plain JSON
 * string.
 */
package ambience.ocr

import io.circe.{Decoder, Encoder, Json}

final case class ImageId(value: String) extends AnyVal

object ImageId {
  implicit val codec: Encoder[ImageId] & Decoder[ImageId] =
    new Encoder[ImageId] with Decoder[ImageId] {
      def apply(a: ImageId): Json = Json.fromString(a.value)
      // Decoding fails for any non-string JSON.
      def apply(c: io.circe.HCursor): io.circe.Decoder.Result[ImageId] =
        c.as[String].map(ImageId(_))
    }

}
