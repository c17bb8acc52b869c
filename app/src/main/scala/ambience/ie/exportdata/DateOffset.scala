/*
 * Turns an offset expression such as "@+1day" or "#-2months" into a BsonString holding an ISO
 * local date, computed from a given epoch-millisecond "now" in the system default time zone. Input
 * that does not match the pattern is wrapped unchanged.
 */
package ambience.ie.exportdata

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import org.mongodb.scala.bson.BsonString

// Support date offset, e.g. @+1day, #-1month etc.
object DateOffset {
  /**
   * Scala matches this against the whole string, so text after the unit (other than a plural "s")
   * makes the match fail and the value pass through untouched.
   */
  val DateOffsetRegEx = "^([@#])([-+])([0-9]+)[ ]*(day|month|year)s?".r

  val YYYYMMDD = DateTimeFormatter.ISO_LOCAL_DATE

  def apply (nowMS: Long, value: String): Option[BsonString] = {
    value match {
      case DateOffsetRegEx (mode, sign, numberString, unitString) =>
        val instant = Instant.ofEpochMilli (nowMS)
                             .atZone (ZoneId.systemDefault)
        // A digit string too large for an Int throws NumberFormatException here.
        val number = numberString.toInt

        val unit = unitString match {
          case "day"    => ChronoUnit.DAYS
          case "month"  => ChronoUnit.MONTHS
          case "year"   => ChronoUnit.YEARS
          case _        => ChronoUnit.MILLIS
        }

        // "@" offsets from now, "#" from the start of the current unit
        val start = mode match {
          case "@"  => instant
          case "#"  => unit match {
            // truncatedTo only supports units up to DAYS
            case ChronoUnit.MONTHS => instant.truncatedTo (ChronoUnit.DAYS).withDayOfMonth (1)
            case ChronoUnit.YEARS  => instant.truncatedTo (ChronoUnit.DAYS).withDayOfYear (1)
            case _                 => instant.truncatedTo (unit)
          }
        }

        val result = if (sign == "+") start.plus (number, unit) else start.minus (number, unit)
          
        // Only the date is formatted, so the time of day is dropped.
        Some (BsonString (result.format (YYYYMMDD)))
        
      case _ => Some (BsonString (value))
    }
  }
}
