/*
 * Holds a named, owned layout with its access rules and an enabled flag, and derives circe JSON
 * codecs for it.
 */
package ambience
package layout

import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

final case class LayoutFile(
    _id: String = "",
    name: String = "",
    description: String = "",
    owner: String = "",
    access: Access = Access.empty,
    enabled: Boolean = true,
    layout: Layout = Layout()
)

object LayoutFile {
  /**
   * Derived codecs use each field name as its JSON key, including _id.
   */
  implicit val encoder: Encoder[LayoutFile] = deriveEncoder
  implicit val decoder: Decoder[LayoutFile] = deriveDecoder
}
