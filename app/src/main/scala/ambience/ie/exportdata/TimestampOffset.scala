/*
 * Resolves a relative date expression, or else an ISO timestamp with offset, into a BsonDateTime
 * of epoch milliseconds. apply follows the same steps as TimeOffset but also accepts day, month
 * and year units. Rounding to a month or year is built from day truncation. The input, the matched
 * groups and the result are each logged at info level.
 */
package ambience.ie.exportdata

import java.time.{Instant, OffsetDateTime, ZoneId}
import java.time.temporal.ChronoUnit

import org.mongodb.scala.bson.BsonDateTime

object TimestampOffset extends com.alvator.arch.LoggingHelper2 {
  val DateOffsetRegEx = """^([@#])([-+])([0-9]+)[ ]*(day|month|year|hour|minute|second)s?""".r

  /**
   * Date computation
   *
   * @param nowMS current time
   * @param value use current "@" or rounded time "#", followed by sign, interval and unit
   */
  def apply(nowMS: Long, value: String): Option[BsonDateTime] = {
    log.info(s"apply($nowMS,$value)")
    val ret: Option[BsonDateTime] = value match {
      case DateOffsetRegEx(mode, sign, numberString, unitString) =>
        log.info(s"DateOffsetRegEx($mode,$sign,$numberString,$unitString)")
        val instant = Instant.ofEpochMilli(nowMS).atZone(ZoneId.systemDefault)
        // Digits beyond the Int range make toInt throw, and nothing here catches it.
        val number = numberString.toInt
        val unit = unitString match {
          case "minute" => ChronoUnit.MINUTES
          case "hour" => ChronoUnit.HOURS
          case "second" => ChronoUnit.SECONDS
          case "day" => ChronoUnit.DAYS
          case "month" => ChronoUnit.MONTHS
          case "year" => ChronoUnit.YEARS
          case _ => ChronoUnit.MILLIS
        }
        val start = mode match {
          case "@" => instant // actual time
          case "#" => unit match {
            // truncatedTo supports units up to days only
            case ChronoUnit.MONTHS => instant.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1)
            case ChronoUnit.YEARS => instant.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1)
            case _ => instant.truncatedTo(unit)
          }
        }
        val result = sign match {
          // Month and year arithmetic on ZonedDateTime keeps the day of month where it can and
          // clamps it to the last valid day otherwise.
          case "+" => start.plus(number, unit)
          case _ => start.minus(number, unit)
        }
        Some(BsonDateTime(result.toInstant.toEpochMilli))
      case _ =>
        // Non-matching input must parse as an ISO date-time with offset. A parse failure yields
        // None rather than an exception.
        scala.util.Try(BsonDateTime(OffsetDateTime.parse(value).toInstant.toEpochMilli)).toOption
    }
    log.info(s"ret=$ret")
    ret
  }
}
