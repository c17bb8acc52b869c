/*
 * Models a validated time of day, built from integers or an "hh:mm:ss" string and carried in JSON
 * as that same zero-padded string. The private constructor routes creation through the checking
 * apply methods, which return Left with a message on bad input; unsafe skips every check.
 */
package ambience.task

import io.circe._
import scala.util.matching.Regex

final case class HMS private (hours: Int, minutes: Int, seconds: Int) {
  lazy val value: String = f"$hours%02d:$minutes%02d:$seconds%02d"
}

object HMS {
  def apply(hours: Int, minutes: Int, seconds: Int): Either[String, HMS] =
    if (hours < 0 || hours > 23) Left(s"hours $hours is not supported")
    else if (minutes < 0 || minutes > 59) Left(s"minutes $minutes is not supported")
    else if (seconds < 0 || seconds > 59) Left(s"seconds $seconds is not supported")
    else Right(new HMS(hours, minutes, seconds))

  def apply(s: String): Either[String, HMS] = s match {
    // Each field must be exactly two digits, so "7:05:00" fails the match, while "24:00:00"
    // matches but is then rejected by the hours range check.
    case HMSExtractor(hh, mm, ss) => apply(hh.toInt, mm.toInt, ss.toInt)
    case _                        => Left(s"Bad time: $s")
  }

  def unsafe(hours: Int, minutes: Int, seconds: Int): HMS =
    new HMS(hours: Int, minutes: Int, seconds: Int)

  implicit val encoder: Encoder[HMS] = new Encoder[HMS] {
    def apply(a: HMS): Json = Json.fromString(a.value)
  }
  implicit val decoder: Decoder[HMS] = new Decoder[HMS] {
    def apply(c: HCursor): Decoder.Result[HMS] =
      c.as[String].flatMap(s => HMS(s).left.map(DecodingFailure(_, Nil)))
  }

  val HMSExtractor: Regex =
    """(\d\d):(\d\d):(\d\d)""".r
}
