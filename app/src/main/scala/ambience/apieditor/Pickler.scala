/*
 * Wraps circe's JSON parsing, decoding and encoding so that every read returns Either with one
 * Error type holding only the failure text, and every write yields either a Json value or text
 * indented two spaces.
 */
package ambience.apieditor
import io.circe.{Decoder, Encoder}

object Pickler {
  case class Error(message: String)

  def read[T](s: String)(implicit dec: Decoder[T]): Either[Error, T] =
    // Parse and decode failures both become the same Error, so callers cannot tell bad syntax from
    // a wrong shape.
    io.circe.parser.decode[T](s)(dec).left.map(e => Error(e.getMessage))

  def readJson[T](js: io.circe.Json)(implicit dec: Decoder[T]): Either[Error, T] =
    js.as[T](dec).left.map(e => Error(e.getMessage))

  def parse(s: String): Either[Error, io.circe.Json] =
    io.circe.parser.parse(s).left.map(e => Error(e.message))

  def write[T](t: T)(implicit enc: Encoder[T]): String =
    import io.circe.syntax.*
    t.asJson(enc).spaces2

  def writeJson[T](t: T)(implicit enc: Encoder[T]): io.circe.Json =
    import io.circe.syntax.*
    t.asJson(enc)
}
