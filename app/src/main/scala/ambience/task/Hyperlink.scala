/*
 * Pairs a link's name with its URL; the semiauto-derived circe codecs use the field names name and
 * url as JSON keys.
 */
package ambience.task

import io.circe._
import io.circe.generic.semiauto._

final case class Hyperlink(name: String, url: String)

object Hyperlink {
  implicit val encoder: Encoder[Hyperlink] = deriveEncoder
  implicit val decoder: Decoder[Hyperlink] = deriveDecoder
}
