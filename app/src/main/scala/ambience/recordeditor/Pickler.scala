/*
 * Wraps circe parsing, decoding and encoding so each failure becomes an Error holding only the
 * library's message text.
 */
package ambience.recordeditor

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax._

object Pickler {

  case class Error(message: String)

  def read[T](s: String)(implicit dec: Decoder[T]): Either[Error, T] =
    io.circe.parser
      .decode[T](s)
      .left
      .map(e => Error(e.getMessage))

  def readJson[T](js: Json)(implicit dec: Decoder[T]): Either[Error, T] = js
    .as[T]
    .left
    .map(e => Error(e.getMessage))

  def parse(s: String): Either[Error, Json] = io.circe.parser
    .parse(s)
    .left
    .map(e => Error(e.message))

  /**
   * Renders pretty-printed JSON with two-space indentation, while writeJson returns the unrendered
   * tree.
   */
  def write[T](t: T)(implicit enc: Encoder[T]): String = t.asJson.spaces2

  def writeJson[T](t: T)(implicit enc: Encoder[T]): Json = t.asJson
}
