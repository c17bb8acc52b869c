/*
 * Turns relative date expressions into ISO local dates (yyyy-MM-dd) as BSON strings, measured from
 * a given epoch-millisecond time in the system zone. Any value the regex does not match passes
 * through unchanged in a BsonString, so apply never returns None. truncate supplies the period
 * start for # expressions.
 */
package ambience.datasets

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{Instant, ZoneId, ZonedDateTime}

import org.mongodb.scala.bson.BsonString

object DateOffset {

  val DateOffsetRegEx: scala.util.matching.Regex = "^([@#])([-+])([0-9]+)[ ]*(day|month|year)s?".r
  val YYYYMMDD = DateTimeFormatter.ISO_LOCAL_DATE

  def apply(nowMS: Long, value: String): Option[BsonString] =
    value match {
      case DateOffsetRegEx(mode, sign, numberString, unitString) => // # is start of day/month/year, @ is now
        val instant: ZonedDateTime = Instant.ofEpochMilli(nowMS).atZone(ZoneId.systemDefault())
        val num = numberString.toInt
        val unit = unitString match {
          case "day" => ChronoUnit.DAYS
          case "month" => ChronoUnit.MONTHS
          case "year" => ChronoUnit.YEARS
          case _ => ChronoUnit.MILLIS
        }
        val start = mode match {
          case "@" => instant
          // For "#-1 month", the time is cut to the first of the current month at midnight, then
          // one month is subtracted.
          case "#" => truncate(instant, unit)
        }

        val result = sign match {
          case "+" => start.plus(num, unit)
          case _ => start.minus(num, unit)
        }
        Some(BsonString(result.format(YYYYMMDD)))

      case _ => Some(BsonString(value))
    }

  def truncate(instant: ZonedDateTime, unit: ChronoUnit): ZonedDateTime = {
    unit match {
      // ZonedDateTime.truncatedTo rejects units longer than a day, so the day field is reset
      // before truncating to midnight.
      case ChronoUnit.YEARS => instant.withDayOfYear(1).truncatedTo(ChronoUnit.DAYS)
      case ChronoUnit.MONTHS => instant.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
      case _ => instant.truncatedTo(unit)
    }
  }
}
