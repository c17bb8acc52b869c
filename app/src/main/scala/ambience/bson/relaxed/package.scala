/*
 * Circe codecs for BSON wrapper types in a relaxed JSON form: each encoder unwraps the value, and
 * each decoder reads the plain scalar and rewraps it. Integers and doubles travel as bare JSON
 * numbers, while BDateTime uses a nested $date object that holds its millis as text.
 */
package ambience.bson

import scala.util.Try

import io.circe.Decoder
import io.circe.DecodingFailure
import io.circe.Encoder
import io.circe.HCursor
import io.circe.Json

package object relaxed {
  implicit val encodeBInt64: Encoder[BInt64] = new Encoder[BInt64] {
    override def apply(a: BInt64): Json = Json.fromLong(a.value)
  }

  implicit val decodeBInt64: Decoder[BInt64] = new Decoder[BInt64] {
    override def apply(c: HCursor): Either[DecodingFailure, BInt64] = c.as[Long].map(BInt64(_))
  }

  implicit val encodeBInt32: Encoder[BInt32] = new Encoder[BInt32] {
    override def apply(a: BInt32): Json = Json.fromInt(a.value)
  }

  implicit val decodeBInt32: Decoder[BInt32] = new Decoder[BInt32] {
    override def apply(c: HCursor): Either[DecodingFailure, BInt32] = c.as[Int].map(BInt32(_))
  }

  implicit val encodeBDouble: Encoder[BDouble] = new Encoder[BDouble] {
    // fromDouble yields None for NaN or infinity, so those values encode as JSON null.
    override def apply(a: BDouble): Json = Json.fromDouble(a.value).getOrElse(Json.Null)
  }

  implicit val decodeBDouble: Decoder[BDouble] = new Decoder[BDouble] {
    override def apply(c: HCursor): Either[DecodingFailure, BDouble] = c.as[Double].map(BDouble(_))
  }

  implicit val encodeBDateTime: Encoder[BDateTime] = new Encoder[BDateTime] {
    override def apply(a: BDateTime): Json =
      // A value of 1500 is written as the string "1500", the shape the decoder's first branch
      // reads back.
      Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString(a.value.toString())))
  }

  implicit val decodeBDateTime: Decoder[BDateTime] = new Decoder[BDateTime] {
    override def apply(c: HCursor): Either[DecodingFailure, BDateTime] =
      // Each branch yields a thunk instead of the Long, so toLong or parseIso runs only inside the
      // Try below.
      for {
        // The encoder's {"$date":{"$numberLong":"1500"}} holds the millis as text; a plain string
        // under $date is read as an ISO-8601 date-time.
        millis <- c.downField("$date").downField("$numberLong").as[String].map(s => () => s.toLong)
          .orElse(c.downField("$date").as[String].map(s => () => parseIso(s)))
        // A throw from toLong or parseIso becomes a DecodingFailure with an empty history instead
        // of escaping the decoder.
        d <- Try(BDateTime(millis())).toEither.left.map(DecodingFailure.fromThrowable(_, Nil))
      } yield d
  }

  /**
   * Delegates to ParseISO8601, and decodeBDateTime's Try catches anything it throws.
   */
  def parseIso(s: String): Long = ParseISO8601(s)
}
