package ambience.apieditor.oas.info

import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import scala.collection.immutable.ListMap

/** OpenAPI Info Object: metadata about the API. contact and license are kept as raw JSON. */
final case class Info(
    title: String = "",
    description: Option[String] = None,
    termsOfService: Option[String] = None,
    contact: Option[Json] = None,
    license: Option[Json] = None,
    version: String = "",
    extensions: Option[ListMap[String, Json]] = None
)

object Info {
  implicit val encoder: Encoder[Info] = ConfiguredEncoder.derived[Info](using Configuration.default)
  implicit val decoder: Decoder[Info] = ConfiguredDecoder.derived[Info](using Configuration.default)
}
