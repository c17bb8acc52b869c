/*
 * Holds one API test request with its method, URL, body, headers and cookies, plus the circe
 * codecs that convert it to and from JSON.
 */
package ambience.apieditor

import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import io.circe._

final case class APITestCall(
    method: String,
    url: String,
    data: String,
    headers: Map[String, String],
    cookies: Map[String, String]
)

object APITestCall {

  /**
   * With Configuration.default, the JSON keys match the case class field names exactly.
   */
  implicit val encoder: Encoder[APITestCall] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[APITestCall] = ConfiguredDecoder.derived(using Configuration.default)

}
