/*
 * Models an OpenAPI response object and derives its circe JSON codecs; every field is optional,
 * and maps are ListMaps so entries keep insertion order.
 */
package ambience.apieditor.oas.responses

import ambience.apieditor.oas.headers.Header
import ambience.apieditor.oas.links.Link
import ambience.apieditor.oas.media.MediaType
import io.circe._
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}
import scala.collection.immutable.ListMap

final case class Response(
  description: Option[String]                   = None,
  headers:     Option[ListMap[String, Header]]  = None,
  content:     Option[ListMap[String, MediaType]]  = None,
  links:       Option[ListMap[String, Link]]  = None, //key is a short name for the link
  `$ref`:      Option[String]                    = None,
  extensions:  Option[ListMap[String, Json]]     = None,
)

object Response {
  /**
   * The default configuration uses field names unchanged as JSON keys, so `$ref` reads and writes
   * the key "$ref", and fields left as None are written as null.
   */
  implicit val encoder: Encoder[Response] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[Response] = ConfiguredDecoder.derived(using Configuration.default)
}
