/*
 * Describes a stored file and supplies its circe JSON encoding and decoding.
 */
package ambience.task
import io.circe.{Decoder, Encoder}
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}

case class Attachment(
    filename: String,
    length: Long,
    store: String,
    contentId: String
)
/**
 * Semiauto derivation maps each field to a same-named JSON key.
 */
object Attachment {
  implicit val encoder: Encoder[Attachment] = deriveEncoder
  implicit val decoder: Decoder[Attachment] = deriveDecoder
}
