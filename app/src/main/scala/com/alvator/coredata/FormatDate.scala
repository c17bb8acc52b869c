package com.alvator.coredata

import ambience.CalendarHelper

import java.time.chrono.ThaiBuddhistDate
import java.time.format.DateTimeFormatter
import java.time.{Instant, LocalDate, LocalDateTime, LocalTime, ZoneId, ZoneOffset}

/** Formats the date of an instant (epoch millis, system zone) with a DateTimeFormatter pattern. */
object FormatDate {
  /** An instant and the calendar to show it in. */
  final case class MsCal(ms: Long, calendar: String)

  def apply(pattern: String): MsCal => String = {
    val formatter = DateTimeFormatter.ofPattern(pattern)
    msCal => {
      val date = LocalDate.ofInstant(Instant.ofEpochMilli(msCal.ms), ZoneId.systemDefault)
      if (msCal.calendar == CalendarHelper.Buddhist) ThaiBuddhistDate.from(date).format(formatter)
      else date.format(formatter)
    }
  }
}

/** Formats the time of day of an instant (epoch millis, system zone). */
object FormatLongTime {
  def apply(pattern: String): FormatDate.MsCal => String = {
    val formatter = DateTimeFormatter.ofPattern(pattern)
    msCal => LocalDateTime.ofInstant(Instant.ofEpochMilli(msCal.ms), ZoneId.systemDefault).toLocalTime.format(formatter)
  }
}

/** Formats a time of day given as milliseconds since midnight. */
object FormatTime {
  def apply(pattern: String): FormatDate.MsCal => String = {
    val formatter = DateTimeFormatter.ofPattern(pattern)
    msCal => LocalTime.ofNanoOfDay(Math.floorMod(msCal.ms, 86400000L) * 1000000L).format(formatter)
  }
}
