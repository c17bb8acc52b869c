package ambience.apieditor.oas.media

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import scala.collection.immutable.ListMap

/** OpenAPI Discriminator Object: the property telling which schema a payload is, and payload values mapped to schema names or refs. */
final case class Discriminator(
    propertyName: String = "",
    mapping: Option[ListMap[String, String]] = None
)

object Discriminator {
  implicit val encoder: Encoder[Discriminator] = ConfiguredEncoder.derived[Discriminator](using Configuration.default)
  implicit val decoder: Decoder[Discriminator] = ConfiguredDecoder.derived[Discriminator](using Configuration.default)
}
