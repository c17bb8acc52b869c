/*
 * Provides circe encoders and decoders for the BSON wrapper types, using the single-key object
 * form of MongoDB Extended JSON. Each number is written as a string under a type key, and a date
 * nests a $numberLong object under $date. Decoding reads that string and parses it. A parse error
 * becomes a DecodingFailure instead of an exception. The instances are implicits of the `strict`
 * package object, so importing it brings them into scope.
 */
package ambience
package bson

import io.circe.{Decoder, DecodingFailure, Encoder, HCursor, Json}

import scala.util.Try

package object strict {
  implicit val encodeBInt64: Encoder[BInt64] = new Encoder[BInt64] {
    final def apply(a: BInt64): Json =
      // Writing the value as a string keeps full 64-bit precision, e.g. BInt64(42) becomes
      // {"$numberLong":"42"}.
      Json.obj("$numberLong" -> Json.fromString(a.value.toString))
  }

  implicit val decodeBInt64: Decoder[BInt64] = new Decoder[BInt64] {
    final def apply(c: HCursor): Decoder.Result[BInt64] =
      c.downField("$numberLong")
        .as[String]
        .flatMap { s =>
          // toLong throws on input such as "4.2" or an overflowing value, and Try turns that into
          // a Left with an empty cursor history (Nil).
          Try(BInt64(s.toLong)).toEither.left.map { ex =>
            DecodingFailure.fromThrowable(ex, Nil)
          }
        }
  }

  implicit val encodeBInt32: Encoder[BInt32] = new Encoder[BInt32] {
    final def apply(a: BInt32): Json =
      Json.obj("$numberInt" -> Json.fromString(a.value.toString))
  }

  implicit val decodeBInt32: Decoder[BInt32] = new Decoder[BInt32] {
    final def apply(c: HCursor): Decoder.Result[BInt32] =
      c.downField("$numberInt")
        .as[String]
        .flatMap { s =>
          // A value such as "2147483648" overflows Int and fails here.
          Try(BInt32(s.toInt)).toEither.left.map { ex =>
            DecodingFailure.fromThrowable(ex, Nil)
          }
        }
  }

  implicit val encodeBDouble: Encoder[BDouble] = new Encoder[BDouble] {
    final def apply(a: BDouble): Json =
      Json.obj("$numberDouble" -> Json.fromString(a.value.toString))
  }

  implicit val decodeBDouble: Decoder[BDouble] = new Decoder[BDouble] {
    final def apply(c: HCursor): Decoder.Result[BDouble] =
      c.downField("$numberDouble")
        .as[String]
        .flatMap { s =>
          Try(BDouble(s.toDouble)).toEither.left.map { ex =>
            DecodingFailure.fromThrowable(ex, Nil)
          }
        }
  }

  implicit val encodeBDateTime: Encoder[BDateTime] = new Encoder[BDateTime] {
    final def apply(a: BDateTime): Json =
      // Gives {"$date":{"$numberLong":"0"}} for a value of 0.
      Json.obj("$date" -> Json.obj("$numberLong" -> Json.fromString(a.value.toString)))
  }

  implicit val decodeBDateTime: Decoder[BDateTime] = new Decoder[BDateTime] {
    final def apply(c: HCursor): Decoder.Result[BDateTime] =
      // If either key is missing, decoding fails at as[String], before any parsing.
      c.downField("$date")
        .downField("$numberLong")
        .as[String]
        .flatMap { s =>
          Try(BDateTime(s.toLong)).toEither.left.map { ex =>
            DecodingFailure.fromThrowable(ex, Nil)
          }
        }
  }
}
