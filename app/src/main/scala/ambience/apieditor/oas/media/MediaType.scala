/*
 * Holds one media-type entry of an API description as an immutable record of optional parts,
 * converted to and from JSON by circe codecs derived in its companion.
 */
package ambience.apieditor.oas.media

import ambience.apieditor.oas.examples.Example
import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

import scala.collection.immutable.ListMap

final case class MediaType(
    schema: Option[Schema] = None,
    example: Option[Json] = None,
    examples: Option[ListMap[String, Example]] = None,
    encoding: Option[ListMap[String, Encoding]] = None,
    extensions: Option[ListMap[String, Json]] = None
)

object MediaType:
  /**
   * Configuration.default keeps the field names as written, so the JSON keys are exactly schema,
   * example, examples, encoding and extensions.
   */
  implicit val encoder: Encoder[MediaType] = ConfiguredEncoder.derived[MediaType](using Configuration.default)
  implicit val decoder: Decoder[MediaType] = ConfiguredDecoder.derived[MediaType](using Configuration.default)
