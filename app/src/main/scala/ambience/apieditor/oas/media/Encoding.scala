/*
 * Describes how one property of a multipart or form request body is serialised, with optional
 * content type, headers, style and flags.
 */
package ambience.apieditor.oas.media

import ambience.apieditor.oas.headers.Header
import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

import scala.collection.immutable.ListMap

/** OpenAPI Encoding Object: how one property of a request body is serialised. */
final case class Encoding(
    contentType: Option[String] = None,
    headers: Option[ListMap[String, Header]] = None,
    style: Option[String] = None,
    explode: Option[Boolean] = None,
    allowReserved: Option[Boolean] = None,
    extensions: Option[ListMap[String, Json]] = None
)

object Encoding {
  /**
   * Derived with circe's default configuration, so each field keeps its Scala name as its JSON key
   * and None encodes as null.
   */
  implicit val encoder: Encoder[Encoding] = ConfiguredEncoder.derived[Encoding](using Configuration.default)
  implicit val decoder: Decoder[Encoding] = ConfiguredDecoder.derived[Encoding](using Configuration.default)
}
