/*
 * Turns a relative-time expression such as "@+5 minutes" into a BsonString holding a wall-clock
 * time in the JVM's default zone, measured from the caller-supplied nowMS. Mode "@" offsets from
 * the exact moment, while "#" first truncates to the unit. Any other string is returned unchanged,
 * so the result is always Some.
 */
package ambience.datasets

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{Instant, ZoneId}
import org.mongodb.scala.bson.BsonString

object TimeOffset {
  val DateOffsetRegEx = "^([@#])([-+])([0-9]+)[ ]*(hour|minute|second)s?".r

  val HHMMSS: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_TIME

  def apply(nowMS: Long, value: String): Option[BsonString] = {
    value match {
      case DateOffsetRegEx(mode, sign, numberString, unitString) =>
        val instant = Instant.ofEpochMilli(nowMS).atZone(ZoneId.systemDefault())
        val number = numberString.toInt

        val unit = unitString match {
          case "second" => ChronoUnit.SECONDS
          case "minute" => ChronoUnit.MINUTES
          case "hour"   => ChronoUnit.HOURS
          case _        => ChronoUnit.MILLIS
        }

        val start = mode match {
          case "@" => instant
          case "#" => instant.truncatedTo(unit)
        }

        // For example, with now at 10:47:30 and "#+1 hour", the start truncates to 10:00:00, one
        // hour is added, and the result is formatted as "11:00:00".
        val result = if (sign == "+") {
          start.plus(number, unit)
        } else {
          start.minus(number, unit)
        }

        Some(BsonString(result.format(HHMMSS)))
      case _ => Some(BsonString(value))
    }
  }
}
