/*
 * Wraps a description string and stores it as a JSON object with a single "value" field.
 */
package ambience.businessrules.model

import io.circe.{Decoder, Encoder, Json}

final case class Description(value: String) extends AnyVal

object Description {
  implicit val encoder : Encoder[Description] = (a: Description) => Json.obj(("value", Json.fromString(a.value)))
  /**
   * Decoding fails if "value" is missing or is not a string.
   */
  implicit val decoder : Decoder[Description] = (c: io.circe.HCursor) => for {value <- c.downField("value").as[String]} yield {Description(value)}
}
