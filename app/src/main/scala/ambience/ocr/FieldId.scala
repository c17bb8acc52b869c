package ambience.ocr

import io.circe.{Decoder, Encoder, Json}

object FieldId {
  // Single instance serving as both encoder and decoder, (de)serialized as a plain JSON string
  implicit val codec: Encoder[FieldId] & Decoder[FieldId] = new Encoder[FieldId] with Decoder[FieldId] {
    def apply(n: FieldId): Json                             = Json.fromString(n.value)
    // Non-string JSON fails to decode; any string is wrapped unchanged, with no validation.
    def apply(c: io.circe.HCursor): Decoder.Result[FieldId] = c.as[String].map(FieldId(_))
  }
}


final case class FieldId(value: String) extends AnyVal
