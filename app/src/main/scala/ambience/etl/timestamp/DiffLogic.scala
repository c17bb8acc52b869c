package ambience.etl.timestamp

import java.time.{Instant, ZoneId}
import java.time.temporal.ChronoUnit

object DiffLogic {

  /** Calendar days from the date of rhs to the date of lhs, both taken in the zone (lhs - rhs). */
  def diffDays(lhs: Long, rhs: Long, zoneId: ZoneId): Int = {
    def date(millis: Long) = Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDate
    ChronoUnit.DAYS.between(date(rhs), date(lhs)).toInt
  }
}
