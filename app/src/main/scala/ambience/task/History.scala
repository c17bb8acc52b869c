/*
 * Records an event as who, when, what and an optional to, with circe codecs derived under the
 * default configuration so JSON keys match the case-class field names.
 */
package ambience.task
import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

final case class History(
    who: String,
    when: Long,
    what: String,
    to: Option[String]
)

object History {
  implicit val encoder: Encoder[History] = ConfiguredEncoder.derived[History](using Configuration.default)
  implicit val decoder: Decoder[History] = ConfiguredDecoder.derived[History](using Configuration.default)
}
