/*
 * Parses ISO date-time text into epoch milliseconds.
 */
package ambience
package bson

import java.time.Instant
import java.time.format.DateTimeFormatter.{ISO_DATE_TIME => I}

object ParseISO8601 {
  /**
   * Throws DateTimeException when the text has no zone or offset.
   */
  def apply(s: String): Long = Instant.from(I.parse(s)).toEpochMilli
}
