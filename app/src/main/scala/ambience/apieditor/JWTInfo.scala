/*
 * Carries a JWT's signing algorithm plus optional secret and payload, with circe JSON codecs
 * derived from its fields.
 */
package ambience.apieditor

import io.circe._
import io.circe.generic.semiauto._

final case class JWTInfo(algorithm : String = "none", secret: Option[String] = None, payload: Option[String] = None)
object JWTInfo {
    /**
     * Field names become the JSON keys, and a None secret or payload is written as null.
     */
    implicit val encoder: Encoder[JWTInfo] = deriveEncoder[JWTInfo]
    implicit val decoder: Decoder[JWTInfo] = deriveDecoder[JWTInfo]
}
