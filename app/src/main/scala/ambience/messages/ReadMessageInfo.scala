/*
 * Serialises a read-message record to compact JSON and then URL-safe Base64, and reverses this,
 * giving None instead of throwing on malformed input.
 */
package ambience.messages

import io.circe.parser
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import java.util.Base64
import scala.util.Try

object ReadMessageInfo:
  def encodeBase64(info: ReadMessageInfo): String =
    val urlEncoder = Base64.getUrlEncoder
    String(urlEncoder.encode(info.asJson.noSpaces.getBytes))

  def decodeBase64(base64Str: String): Option[ReadMessageInfo] =
    // Invalid Base64 and undecodable JSON both become None.
    Try(Base64.getUrlDecoder().decode(base64Str)).toOption
      .flatMap(bytes => parser.decode[ReadMessageInfo](String(bytes)).toOption)

final case class ReadMessageInfo(
  msgId: String,
  inboxMsgId: String,
  retUrl: String,
)
