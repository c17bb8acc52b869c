/*
 * Models a link as an immutable record of optional fields, with circe JSON codecs derived from its
 * field names.
 */
package ambience.apieditor.oas.links

import ambience.apieditor.oas.servers.Server
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import scala.collection.immutable.ListMap

final case class Link(
    operationRef: Option[String] = None,
    operationId: Option[String] = None,
    parameters: Option[ListMap[String, Json]] = None,
    requestBody: Option[Json] = None,
    description: Option[String] = None,
    server: Option[Server] = None,
    $ref: Option[String] = None,
    extensions: Option[ListMap[String, Json]] = None
)

object Link {
  /**
   * The default configuration keeps JSON keys identical to the field names, including $ref, so
   * extensions travels as one nested object under an extensions key.
   */
  implicit val encoder: Encoder[Link] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[Link] = ConfiguredDecoder.derived(using Configuration.default)
}
