/*
 * Resolves a relative-date expression against nowMS into a BsonDateTime, adding day, month and
 * year units to what the time-only variant accepts. A matching string is offset in the JVM's
 * default zone, after truncation to the start of the unit when the mode is "#". Anything else is
 * parsed as an ISO offset date-time and yields None if parsing fails.
 */
package ambience.datasets

import java.time.temporal.ChronoUnit
import java.time.{Instant, OffsetDateTime, ZoneId, ZonedDateTime}
import com.alvator.arch.LoggingHelper2
import org.mongodb.scala.bson.BsonDateTime
import scala.util.Try

object TimestampOffset extends LoggingHelper2 {
  /**
   * The pattern is anchored only at the start, so any text after the unit is ignored, and the
   * plural s is optional.
   */
  val DateOffsetRegEx = "^([@#])([-+])([0-9]+)[ ]*(day|month|year|hour|minute|second)s?".r

  def apply(nowMS: Long, value: String): Option[BsonDateTime] = {
    log.info(s"apply($nowMS,$value)")
    val ret: Option[BsonDateTime] = value match {
      case DateOffsetRegEx(mode, sign, numberString, unitString) =>
        log.info(s"DateOffsetRegEx($mode,$sign,$numberString,$unitString)")
        val instant = Instant.ofEpochMilli(nowMS).atZone(ZoneId.systemDefault())
        val number = numberString.toInt

        val unit = unitString match {
          case "second" => ChronoUnit.SECONDS
          case "minute" => ChronoUnit.MINUTES
          case "hour"   => ChronoUnit.HOURS
          case "day"    => ChronoUnit.DAYS
          case "month"  => ChronoUnit.MONTHS
          case "year"   => ChronoUnit.YEARS
          case _        => ChronoUnit.MILLIS
        }

        val start = mode match {
          case "@" => instant
          case "#" => truncate(instant, unit)
        }

        val result = if (sign == "+") {
          start.plus(number, unit)
        } else {
          start.minus(number, unit)
        }

        Some(BsonDateTime(result.toInstant.toEpochMilli))
      case _ => Try(BsonDateTime(OffsetDateTime.parse(value).toInstant.toEpochMilli)).toOption
    }
    log.info(s"ret=$ret")
    ret
  }

  /**
   * ZonedDateTime.truncatedTo accepts no unit longer than a day, so years and months first move to
   * day 1 of the year or month and then drop the time. For example, "#-1 month" on the 17th at
   * 14:05 gives midnight on the 1st of the previous month.
   */
  def truncate(instant: ZonedDateTime, unit: ChronoUnit): ZonedDateTime = unit match {
    case ChronoUnit.YEARS  => instant.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS)
    case ChronoUnit.MONTHS => instant.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
    case _                 => instant.truncatedTo(unit)
  }
}
