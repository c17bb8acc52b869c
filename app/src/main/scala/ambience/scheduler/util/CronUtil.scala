/*
 * Lazily lists cron fire times and classifies a parsed CronExp. The object chains getTimeAfter
 * calls into a LazyList and validates strings by whether parsing throws, while the class checks
 * which step values the expression holds.
 */
package ambience.scheduler.util

import java.time.{ZoneId, ZonedDateTime}
import CronExp._
import java.util.Locale

object CronUtil {
  val DaysOfWeek = Array(SUN, MON, TUE, WED, THU, FRI, SAT)

  def fireTimesStream(cron: CronExp, start: ZonedDateTime): LazyList[ZonedDateTime] = fireStream(cron, start)

  def isValidCron(cron: String): Boolean =
    try { new CronExp(cron, ZoneId.systemDefault()); true }
    catch { case _: Exception => false }

  def validateMonthsField(months: String): Boolean =
    try { Months.parse(months.trim.toUpperCase(Locale.US)); true }
    catch { case _: Exception => false }

  def validateDaysOfMonthField(dom: String): Boolean =
    try { DaysOfMonth.parse(dom.trim.toUpperCase(Locale.US)); true }
    catch { case _: Exception => false }

  /**
   * Each element is the next time after the previous one, and LazyList.cons defers the recursive
   * call until it is needed. The list ends when getTimeAfter returns None.
   */
  private def fireStream(cron: CronExp, date: ZonedDateTime): LazyList[ZonedDateTime] =
    cron.getTimeAfter(date) match {
      case Some(d) => LazyList.cons(d, fireStream(cron, d))
      case None    => LazyList.empty
    }
}

class CronUtil(cron: CronExp) {
  import CronUtil._
  import cron._

  /**
   * Uses only the first days-of-week step value, and checks whether the name's position in
   * DayNames is in that value's set.
   */
  def isWeekdaySelected(name: String): Boolean =
    values.stepValues
      .collect { case x: DaysOfWeekValue => x }
      .headOption match {
      case Some(wv) =>
        val value = DayNames.indexOf(name)
        wv.set contains value
      case None => false
    }

  def isMonthlyEvent(): Boolean = values.stepValues.collect { case x: MonthsValue => x }.nonEmpty

  def isWeeklyEvent(): Boolean = values.stepValues.collect { case x: DaysOfWeekValue => x }.nonEmpty

  def isDailyEvent(): Boolean = values.stepValues.collect { case x: HoursValue => x }.nonEmpty

  // A single fire time counted from the epoch means the expression fires only once
  def isOneTimeEvent(): Boolean =
    // Taking two elements is enough, since exactly one means no time follows the first.
    fireTimesStream(cron, ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault())).take(2).toArray.size == 1
}
