/*
 * Models an OpenAPI tag, with optional documentation link and extension map, and derives its circe
 * JSON encoder and decoder from the fields.
 */
package ambience.apieditor.oas.tags

import ambience.apieditor.oas.ExternalDocumentation
import io.circe.*
import io.circe.derivation.*
import scala.collection.immutable.ListMap

final case class Tag(
  name:         String                              = "",
  description:  Option[String]                      = None,
  externalDocs: Option[ExternalDocumentation]       = None,
  extensions:   Option[ListMap[String, Json]]       = None
)

object Tag:
  /**
   * Configuration.default keeps JSON keys equal to field names, such as externalDocs.
   */
  implicit val encoder: Encoder[Tag] = ConfiguredEncoder.derived(using Configuration.default)
  implicit val decoder: Decoder[Tag] = ConfiguredDecoder.derived(using Configuration.default)
