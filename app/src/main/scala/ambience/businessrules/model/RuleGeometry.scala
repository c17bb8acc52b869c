/*
 * Holds a rule's position and size, defaulting to a 120-by-120 box at the origin, with derived
 * circe JSON codecs.
 */
package ambience.businessrules.model

final case class RuleGeometry(x: Int = 0, y: Int = 0, width: Int = 120, height: Int = 120)

object RuleGeometry {
  import io.circe.derivation.*
  import io.circe.*

  implicit val encoder: Encoder[RuleGeometry] = ConfiguredEncoder.derived
  implicit val decoder: Decoder[RuleGeometry] = ConfiguredDecoder.derived
}
