/*
 * Holds a calendar date as range-checked year, month and day with a zero-padded text form, and
 * converts it to and from JSON strings. The string factory and the JSON decoder both go through
 * the regex and then the numeric factory, so any Left message becomes a DecodingFailure.
 */
package ambience.task

import io.circe.Decoder
import io.circe.DecodingFailure
import io.circe.Encoder
import io.circe.Json

final case class YMD private (year: Int, month: Int, day: Int) {
  /**
   * Pads each field, so unsafe(5, 3, 7) gives "0005-03-07".
   */
  lazy val value: String = f"${year}%04d-${month}%02d-${day}%02d"
}

object YMD {
  def apply(year: Int, month: Int, day: Int): Either[String, YMD] =
    // Checks run year, month, day, so only the first failing field is reported.
    if (year < 1000 || year > 3000) Left(f"year $year is not supported")
    else if (month < 1 || month > 12) Left(f"month $month is not supported")
    else if (day < 1 || day > 31) Left(f"day $day is not supported")
    else Right(new YMD(year, month, day))

  def apply(s: String): Either[String, YMD] = s match {
    // Digit shape is checked here, then the ranges in apply above, so "0000-99-99" is rejected.
    case YMDExtractor(yyyy, mm, dd) => YMD(yyyy.toInt, mm.toInt, dd.toInt)
    case _ => Left(s"Bad date: $s")
  }

  // Builds the date without any range checks
  def unsafe(year: Int, month: Int, day: Int): YMD = new YMD(year, month, day)

  /**
   * Must match the whole string, so "2024-1-05" fails.
   */
  val YMDExtractor = """(\d\d\d\d)-(\d\d)-(\d\d)""".r

  implicit val encoder: Encoder[YMD] = a => Json.fromString(a.value)
  implicit val decoder: Decoder[YMD] = c =>
    c.as[String].flatMap { s =>
      YMD.apply(s).left.map { msg =>
        // The factory's message becomes the failure text, with an empty cursor history.
        DecodingFailure(msg, List())
      }
    }
}
