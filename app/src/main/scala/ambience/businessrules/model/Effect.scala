/*
 * Records a chain name, serialisable to and from JSON via circe.
 */
package ambience.businessrules.model

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

final case class Effect(
  chainName: String
)

object Effect {
  /**
   * Produces a JSON object with a single chainName key.
   */
  implicit val encoder: Encoder[Effect] = deriveEncoder
  implicit val decoder: Decoder[Effect] = deriveDecoder
}
