/*
 * Holds a named collection of string-to-string style entries and its circe JSON codecs, derived
 * with the default configuration so field names stay unchanged.
 */
package ambience.layout
import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

case class StyleSet(name: String, styles: Styles)

object StyleSet:
  implicit val encoder: Encoder[StyleSet] = ConfiguredEncoder.derived[StyleSet](using Configuration.default)
  implicit val decoder: Decoder[StyleSet] = ConfiguredDecoder.derived[StyleSet](using Configuration.default)

case class Styles(values: Map[String, String])

object Styles:
  /**
   * Styles encodes as an object with a values field that wraps the map, not as the bare map, so
   * the JSON reads like {"values": {...}}.
   */
  implicit val encoder: Encoder[Styles] = ConfiguredEncoder.derived[Styles](using Configuration.default)
  implicit val decoder: Decoder[Styles] = ConfiguredDecoder.derived[Styles](using Configuration.default)
