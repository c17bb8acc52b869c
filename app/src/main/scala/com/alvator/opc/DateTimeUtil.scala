package com.alvator.opc

import java.util.{Calendar, Date}
import java.time.LocalDate

object DateTimeUtil {

  val DaysBetween1900And1970 = 25567
  val MillisPerDay = 86400000d

  /**
   * Uses the calendar date in the default time zone, so local 1970-01-01 gives 25567 + 0 + 2 =
   * 25569.
   */
  def getDaysSince1900(d: Date) = {
    val cal = Calendar.getInstance
    cal.setTime(d)
    val localDate = LocalDate.of(cal.get(Calendar.YEAR),
      cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    (DaysBetween1900And1970 + localDate.toEpochDay + 2).toInt
  }
  
  /**
   * fraction of the day elapsed since local midnight
   */
  def getTimeSinceMidnight(d: Date) = {
    val cal = Calendar.getInstance
    cal.setTime(d)
    val millis = ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L +
      cal.get(Calendar.SECOND)) * 1000L + cal.get(Calendar.MILLISECOND)
    // Example: 06:00:00.000 is 21600000 ms, giving 0.25.
    millis.toDouble / MillisPerDay
  }
  
  /**
   * get the number of days (including fractional days) since 1-jan-1900
   */
  def getTimestamp(d: Date) = {
    getDaysSince1900(d) + getTimeSinceMidnight(d)
  }
}
