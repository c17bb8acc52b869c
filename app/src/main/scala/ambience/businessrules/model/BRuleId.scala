/*
 * Wraps a rule id string; its JSON form is an object like {"value": "r1"}, not a bare string.
 */
package ambience.businessrules.model

import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json

final case class BRuleId(value: String) extends AnyVal

object BRuleId {
  implicit val encoder: Encoder[BRuleId] = v => Json.obj("value" -> Json.fromString(v.value))
  implicit val decoder: Decoder[BRuleId] = _.downField("value").as[String].map(BRuleId(_))
}
