/*
 * Wraps circe decoding and encoding so callers get one Error type carrying the failure message
 * instead of circe's parsing or decoding failures.
 */
package ambience.theme

import io.circe.syntax._
import io.circe.{Decoder, Encoder, Json, parser}

object Pickler {

  case class Error(message: String)

  def read[T](s: String)(implicit dec: Decoder[T]): Either[Error, T] = {
    parser.decode[T](s).left.map((e) => Error(e.getMessage))
  }

  def readJson[T](js: Json)(implicit dec: Decoder[T]): Either[Error, T] = {
    js.as[T].left.map((e) => Error(e.getMessage))
  }

  def parse(s: String): Either[Error, Json] = {
    parser.parse(s).left.map((e) => Error(e.message))
  }

  def write[T](t: T)(implicit enc: Encoder[T]): String = {
    // Output is indented by two spaces.
    t.asJson.spaces2
  }

  def writeJson[T](t: T)(implicit enc: Encoder[T]): Json = {
    t.asJson
  }
}
