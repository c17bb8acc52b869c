/*
 * Describes how a schema property maps to XML: element name, namespace, prefix and the attribute
 * and wrapped flags.
 */
package ambience.apieditor.oas.media

import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import scala.collection.immutable.ListMap

/** OpenAPI XML Object: how a schema's property is represented in XML. */
final case class XML(
    name: Option[String] = None,
    namespace: Option[String] = None,
    prefix: Option[String] = None,
    attribute: Option[Boolean] = None,
    wrapped: Option[Boolean] = None,
    extensions: Option[ListMap[String, Json]] = None
)

object XML {
  /**
   * attribute and wrapped stay Option, so an absent flag is kept apart from an explicit false when
   * it is encoded again.
   */
  implicit val encoder: Encoder[XML] = ConfiguredEncoder.derived[XML](using Configuration.default)
  implicit val decoder: Decoder[XML] = ConfiguredDecoder.derived[XML](using Configuration.default)
}
