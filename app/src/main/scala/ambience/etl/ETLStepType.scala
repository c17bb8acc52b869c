/*
 * Wraps a step type id as a value class and converts it to and from a JSON object holding a single
 * id field.
 */
package ambience.etl

import io.circe._

final case class ETLStepType(id: String) extends AnyVal

object ETLStepType {
  implicit val encoder: Encoder[ETLStepType] = new Encoder[ETLStepType] {
    final def apply(a: ETLStepType): Json =
      Json.obj("id" -> Json.fromString(a.id))
  }

  implicit val decoder: Decoder[ETLStepType] = new Decoder[ETLStepType] {
    final def apply(c: HCursor): Decoder.Result[ETLStepType] =
      for {
        // Decoding fails when the id field is missing or not a string.
        id <- c.downField("id").as[String]
      } yield ETLStepType(id)
  }
}
