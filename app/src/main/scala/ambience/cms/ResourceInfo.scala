/*
 * Describes a stored resource with eight string fields, and converts it to and from URL-safe
 * Base64 of its compact circe JSON.
 */
package ambience.cms

import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.parser._

object ResourceInfo {
  import java.util.Base64

  def encodeBase64(info: ResourceInfo): String = new String(Base64.getUrlEncoder().encode(info.asJson.noSpaces.getBytes))

  /**
   * JSON that fails to parse or lacks the fields gives None, but input that is not valid Base64
   * throws.
   */
  def decodeBase64(base64Str: String): Option[ResourceInfo] = decode[ResourceInfo](new String(Base64.getUrlDecoder().decode(base64Str))) match {
    case Right(info) => Some(info)
    case _           => None
  }
}
final case class ResourceInfo(
    id: String,
    name: String,
    category: String,
    anchor: String,
    store: String,
    contentId: String,
    contentType: String,
    owner: String,
)
