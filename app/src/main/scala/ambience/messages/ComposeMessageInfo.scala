/*
 * Turns ComposeMessageInfo into URL-safe Base64 of compact JSON and back, using circe's derived
 * codecs.
 */
package ambience.messages

import io.circe.parser.decode
import io.circe.syntax.{EncoderOps, _}
import io.circe.generic.auto._

object ComposeMessageInfo {
  def encodeBase64(info: ComposeMessageInfo) = {
    val urlEncoder = java.util.Base64.getUrlEncoder()
    // The URL encoder keeps '=' padding in the output.
    new String(urlEncoder.encode(info.asJson.noSpaces.getBytes))
  }
  def decodeBase64(base64Str: String): Option[ComposeMessageInfo] = {
    // Invalid Base64 throws here; only JSON that fails to parse or lacks a field becomes None.
    new String(java.util.Base64.getUrlDecoder().decode(base64Str)) match {
      case s =>
        decode[ComposeMessageInfo](s).toOption
    }
  }
}

final case class ComposeMessageInfo (msgId: String,
                                     inboxMsgId: String,
                                     retUrl: String,
                                     composeMode: String)
