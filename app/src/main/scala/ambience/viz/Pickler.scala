/*
 * Converts JSON text and circe Json trees to and from typed values through implicit circe codecs.
 * Every parse or decode failure becomes a Left holding only the message text, and write
 * pretty-prints with two-space indentation.
 */
package ambience.viz

import io.circe.Json
import io.circe.syntax._
import io.circe.{Encoder, Decoder}

object Pickler {
  case class Error(message: String)

  def read[T](s: String)(implicit dec: Decoder[T]): Either[Error, T] =
    io.circe.parser.decode[T](s).left.map(e => Error(e.getMessage))
  def readJson[T](js: Json)(implicit dec: Decoder[T]): Either[Error, T] =
    js.as[T].left.map(e => Error(e.getMessage))
  /**
   * Checks syntax only, with no decoding; readJson can decode the returned tree later.
   */
  def parse(s: String): Either[Error, Json] =
    io.circe.parser.parse(s).left.map(e => Error(e.message))

  def write[T](t: T)(implicit enc: Encoder[T]): String = t.asJson.spaces2
  def writeJson[T](t: T)(implicit enc: Encoder[T]): Json = t.asJson
}
