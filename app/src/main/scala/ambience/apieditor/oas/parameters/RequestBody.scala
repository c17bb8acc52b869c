/*
 * Models an OpenAPI request body as an immutable record of optional fields, with circe JSON codecs
 * derived from its shape; ListMap keeps media-type and extension keys in insertion order.
 */
package ambience.apieditor.oas.parameters

import ambience.apieditor.oas.media.MediaType
import io.circe.{Decoder, Encoder, Json}

import scala.collection.immutable.ListMap

final case class RequestBody(
    description: Option[String] = None,
    content: Option[ListMap[String, MediaType]] = None,
    required: Option[Boolean] = None,
    $ref: Option[String] = None,
    extensions: Option[ListMap[String, Json]] = None
)
object RequestBody {
  /**
   * Derived encoding uses each field name as its JSON key, $ref included, and writes a None field
   * as null.
   */
  implicit val encoder: Encoder[RequestBody] = Encoder.AsObject.derived[RequestBody]
  implicit val decoder: Decoder[RequestBody] = Decoder.derived[RequestBody]
}
