/*
 * Describes an ETL pipeline step as an immutable record and converts it to and from a JSON object
 * with circe. The encoder writes all eight fields under their own names, and the decoder reads
 * them back, requiring the six non-flag fields.
 */
package ambience.etl

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax._

/**
 * Every field has a default, so ETLStep() is an unnamed, enabled step whose payload is an empty
 * JSON object.
 */
final case class ETLStep(
  stepType:    ETLStepType = ETLStepType(""),
  name:        String      = "",
  description: String      = "",
  icon:        String      = "",
  color:       String      = "",
  json:        Json        = Json.fromFields(Nil),
  disabled:    Boolean     = false,
  debug:       Boolean     = false)

object ETLStep {

  implicit val encoder: Encoder[ETLStep] = (a: ETLStep) => Json.obj(
    ("stepType", a.stepType.asJson),
    ("name", Json.fromString(a.name)),
    ("description", Json.fromString(a.description)),
    ("icon", Json.fromString(a.icon)),
    ("color", Json.fromString(a.color)),
    ("json", a.json),
    ("disabled", Json.fromBoolean(a.disabled)),
    ("debug", Json.fromBoolean(a.debug)))

  /**
   * Fails on the first missing or mistyped field, checked in order from stepType to json.
   */
  implicit val decoder: Decoder[ETLStep] = (c: io.circe.HCursor) =>
    for {
      stepType    <- c.downField("stepType").as[ETLStepType]
      name        <- c.downField("name").as[String]
      description <- c.downField("description").as[String]
      icon        <- c.downField("icon").as[String]
      color       <- c.downField("color").as[String]
      // Any JSON value is accepted here, not only objects.
      json        <- c.downField("json").as[Json]
      // missing or invalid flags fall back to false
      disabled = c.downField("disabled").as[Boolean].getOrElse(false)
      debug = c.downField("debug").as[Boolean].getOrElse(false)
    } yield ETLStep(stepType, name, description, icon, color, json, disabled, debug)

}
