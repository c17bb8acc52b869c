/*
 * Round-trips preview details through Base64 text: the fields become compact JSON, then Base64,
 * and decoding reverses both steps, giving None when the JSON does not decode as PreviewInfo.
 */
package ambience.theme

import java.util.Base64

import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.parser

final case class PreviewInfo(
  themeId: String,
  themeName: String,
  path: String,
  anchor: String
)

object PreviewInfo {
  def encodeBase64(previewInfo: PreviewInfo): String = {
    new String(
      Base64.getEncoder.encode(previewInfo.asJson.noSpaces.getBytes)
    )
  }

  def decodeBase64(base64Str: String): Option[PreviewInfo] = {
    parser.decode[PreviewInfo](
      new String(
        Base64.getDecoder.decode(base64Str)
      )
    ) match {
      case Left(_)             => None
      case Right(previewInfo)  => Some(previewInfo)
    }
  }
}
