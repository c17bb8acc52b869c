/*
 * Turns a cookie value into SessionData by Base64-decoding it to UTF-8 JSON and parsing that with
 * circe's auto-derived decoder, and the first failing step short-circuits the Either.
 */
package ambience
package module

import module.CustomOAuth2Client.SessionData

import io.circe.generic.auto._
import io.circe.parser.decode

import java.util.Base64
import scala.util.Try

object SessionDataDecoder {
  val decoder: Base64.Decoder = Base64.getDecoder

  def apply(cookieValue: String): Either[Exception, SessionData] =
    for {
      json <- decodeB64(cookieValue)
      sd <- decode[SessionData](json)
    } yield sd

  private def decodeB64(s: String): Either[Exception, String] =
    // Any Base64 or charset failure becomes a RuntimeException that quotes the raw cookie.
    Try(new String(decoder.decode(s), "UTF-8")).toEither.left.map(_ => new RuntimeException(s"Invalid cookie: $s"))
}
