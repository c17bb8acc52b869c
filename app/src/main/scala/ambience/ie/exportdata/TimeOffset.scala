/*
 * Turns a relative time expression such as "#-1 hour" into a local clock-time string held in a
 * BsonString. The whole value must match DateOffsetRegEx. apply then reads nowMS in the system
 * zone and, for "#", truncates it to the unit. It shifts the time by the signed amount and formats
 * it with HHMMSS.
 */
package ambience.ie.exportdata

import java.time.{Instant, ZoneId}
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import org.mongodb.scala.bson.BsonString

object TimeOffset {
  val DateOffsetRegEx = """^([@#])([-+])([0-9]+)[ ]*(hour|minute|second)s?""".r
  val HHMMSS = DateTimeFormatter.ISO_LOCAL_TIME

  /**
   * Date computation
   *
   * @param nowMS current time
   * @param value use current "@" or rounded time "#", followed by sign, interval and unit
   */
  def apply(nowMS: Long, value: String): Option[BsonString] = {
    value match {
      case DateOffsetRegEx(mode, sign, numberString, unitString) =>
        val instant = Instant.ofEpochMilli(nowMS).atZone(ZoneId.systemDefault)
        val number = numberString.toInt
        val unit = unitString match {
          case "hour" => ChronoUnit.HOURS
          case "minute" => ChronoUnit.MINUTES
          case "second" => ChronoUnit.SECONDS
          case _ => ChronoUnit.MILLIS
        }
        val start = mode match {
          case "@" => instant // actual time
          // For "#-1 hour" at 10:47:30, truncation gives 10:00:00 and the subtraction gives
          // "09:00:00".
          case "#" => instant.truncatedTo(unit)
        }
        val result = sign match {
          case "+" => start.plus(number, unit)
          case _ => start.minus(number, unit)
        }
        Some(BsonString(result.format(HHMMSS)))
      // Input that does not match is passed through unchanged, so apply never returns None.
      case _ => Some(BsonString(value))
    }
  }
}
