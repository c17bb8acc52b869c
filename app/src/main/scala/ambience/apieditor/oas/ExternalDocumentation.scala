/*
 * Models an external documentation link as an optional description, a URL and optional named JSON
 * extensions, with circe encoder and decoder derived from the fields.
 */
package ambience.apieditor.oas
import io.circe.*
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

import scala.collection.immutable.ListMap

final case class ExternalDocumentation(description: Option[String] = None,
                                       url: String = "",
                                       extensions: Option[ListMap[String, io.circe.Json]] = None)

object ExternalDocumentation {
  implicit val encoder: Encoder[ExternalDocumentation] =
    ConfiguredEncoder.derived[ExternalDocumentation]

  implicit val decoder: Decoder[ExternalDocumentation] =
    ConfiguredDecoder.derived[ExternalDocumentation]
}
