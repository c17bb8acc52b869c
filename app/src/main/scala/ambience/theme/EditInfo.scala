/*
 * Turns an EditInfo into compact circe JSON wrapped in standard Base64, and back again; decoding
 * gives None when the JSON does not parse into all five fields.
 */
package ambience.theme

import java.util.Base64

import io.circe.generic.auto._
import io.circe.parser._
import io.circe.syntax._

object EditInfo {
  def encodeBase64(editInfo: EditInfo): String = {
    val encoder: Base64.Encoder = Base64.getEncoder
    new String(encoder.encode(editInfo.asJson.noSpaces.getBytes))
  }

  def decodeBase64(base64Str: String): Option[EditInfo] = {
    // Input that is not valid Base64 throws here instead of returning None.
    val decoded: String = new String(Base64.getDecoder.decode(base64Str))

    decode[EditInfo](decoded) match {
      case Right(editInfo) => Some(editInfo)
      case Left(_)         => None
    }
  }
}

final case class EditInfo(
    themeId: String,
    themeName: String,
    fileId: String,
    path: String,
    anchor: String
)
