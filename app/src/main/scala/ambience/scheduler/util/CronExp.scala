/*
 * Parses a six- or seven-field cron expression (seconds, minutes, hours, day of month, month, day
 * of week, optional year) into one constraint per field and finds the next matching time after a
 * given instant. Each field string is parsed by its Step into a StepValue, and CronValues keeps
 * these coarsest-first, from years down to seconds. Each StepValue either accepts a candidate
 * time, moves it forward and answers Down so finer fields are checked, answers Up when it
 * overflows into a coarser unit, or answers Fail when no allowed year is left. When an Up pass
 * reaches the years field, one full pass over all fields either confirms the candidate or restarts
 * the walk.
 */
package ambience.scheduler.util

import com.alvator.arch.LoggingHelper2

import java.text.ParseException
import java.time.*
import java.time.temporal.{ChronoUnit, TemporalAdjusters}
import java.util.Locale
import scala.annotation.tailrec
import scala.collection.immutable.TreeSet
import scala.collection.mutable

/**
 * Parsing runs in the constructor, so a bad string fails here with ParseException, or with
 * RuntimeException when a field's value list comes out empty.
 */
class CronExp(val cronString: String, val timeZone: ZoneId) extends LoggingHelper2:
  import CronExp.*

  case class CronValues(stepValues: Array[StepValue]):
    // stepValues runs from years (index 0) to seconds; Down moves to a finer field, Up back to a coarser one
    @tailrec final def getConstrainedTime(d: Direction, idx: Int): Option[DT] =
      // Seconds never answers Down, so idx never runs past the last field. Recursion ends only on
      // Fail or a confirmed match.
      val nd = stepValues(idx).constrain(d)
      nd match
        case Fail(dt) =>
          None
        case Up(dt) =>
          if idx == 0 then
            // Runs the candidate through every field in order. If no field moves it, it matches
            // all fields; otherwise the walk restarts downward from the candidate.
            val check = stepValues.foldLeft[Direction](Down(dt))((nd, step) => step.constrain(nd))
            if check.dt == dt then Some(dt) else getConstrainedTime(Down(dt), 0)
          else getConstrainedTime(nd, idx - 1)
        case Down(dt) => getConstrainedTime(nd, idx + 1)

  /**
   * Uppercasing with Locale.US lets names such as "jan" or "mon" match MonthNames and DayNames
   * whatever the default locale is.
   */
  val values: CronValues = build(split(normalizeCron(cronString.toUpperCase(Locale.US))))

  def getTimeAfter(dt: DT): Option[DT] =
    values.getConstrainedTime(Down(dt.withZoneSameInstant(timeZone).plusSeconds(1).truncatedTo(ChronoUnit.SECONDS)), 0).map(_.withZoneSameInstant(dt.getZone))

  private def normalizeCron(s: String): String =
    val parts = split(s)
    // Seven fields are kept as they are. Six fields get " *" as the year. Any other count is a
    // ParseException.
    if parts.length == Steps.length then s
    else if parts.length != Steps.length - 1 then throw new ParseException(s"Can't parse $s as cron - invalid number of parts (${parts.length})", 0)
    else s.trim + " *"

  /**
   * Splits on spaces and tabs and drops empty pieces, so a run of whitespace counts as one
   * separator.
   */
  private def split(s: String): Array[String] = s.trim.split(Array(' ', '\t')).filter(_.length > 0)

  private def build(parts: Array[String]): CronValues =
    require(parts.length == Steps.length)
    // Steps is in cron field order, so each part is parsed by its own field. Reversing puts years
    // at index 0, as getConstrainedTime expects.
    val stepValues: Array[StepValue] = parts.zip(Steps).map((s, step) => step.parse(s))
    CronValues(stepValues.reverse)

object CronExp extends LoggingHelper2:
  type DT = ZonedDateTime

  val MON    = "MON"
  val TUE    = "TUE"
  val WED    = "WED"
  val THU    = "THU"
  val FRI    = "FRI"
  val SAT    = "SAT"
  val SUN    = "SUN"
  /**
   * The index of each name equals its java.time DayOfWeek value (MON is 1, SUN is 7), and dayToInt
   * returns that index.
   */
  val DayNames = Array("", MON, TUE, WED, THU, FRI, SAT, SUN)

  /**
   * The index of each name equals its month number (JAN is 1).
   */
  val MonthNames = Array("", "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")

  /**
   * Both bounds are inclusive.
   */
  case class Range(from: Int, to: Int)

  def isWeekday(dt: DT): Boolean =
    val dow = dt.getDayOfWeek.getValue
    dow >= DayOfWeek.MONDAY.getValue && dow <= DayOfWeek.FRIDAY.getValue

  /**
   * Steps back one day at a time until fn holds, and returns dt unchanged if it already holds.
   */
  @tailrec
  final def minusDaysUntil(dt: DT, fn: DT => Boolean): DT = if fn(dt) then dt else minusDaysUntil(dt.minusDays(1), fn)

  @tailrec
  final def plusDaysUntil(dt: DT, fn: DT => Boolean): DT = if fn(dt) then dt else plusDaysUntil(dt.plusDays(1), fn)

  /**
   * First dow on or after the 1st, plus a week for each count past one. If the 1st is a Wednesday,
   * Monday with count 2 gives the 13th. Count 5 can run into the next month.
   */
  def getNthOfMonth(dow: Int, count: Int, dt: DT): DT =
    val first = dt.withDayOfMonth(1).`with`(TemporalAdjusters.nextOrSame(DayOfWeek.of(dow)))
    (1 until count).foldLeft(first)((dt, _) => dt.plusDays(7))

  def getLastOfMonth(dow: Int, dt: DT): DT =
    dt.`with`(TemporalAdjusters.lastDayOfMonth()).`with`(TemporalAdjusters.previousOrSame(DayOfWeek.of(dow)))

  /**
   * Clamps dom to the month length. A Saturday moves back to Friday, unless it is the 1st, which
   * moves to Monday the 3rd. A Sunday moves to Monday, unless that leaves the month, which gives
   * the Friday two days before.
   */
  def getClosestWeekday(dom: Int, dt: DT): DT =
    val base = dt.withDayOfMonth(math.min(dom, dt.`with`(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth))
    if isWeekday(base) then base
    else if base.getDayOfWeek == DayOfWeek.SATURDAY then
      if base.getDayOfMonth > 1 then base.minusDays(1) // Friday
      else base.plusDays(2) // skip over weekend to Monday
    else if base.plusDays(1).getMonth == base.getMonth then base.plusDays(1) // Monday
    else base.minusDays(2) // friday before Sunday

  /**
   * Down means keep checking finer fields, Up means recheck coarser fields after an overflow, and
   * Fail means no match exists.
   */
  sealed trait Direction:
    def dt: DT

  case class Down(dt: DT) extends Direction
  case class Up(dt: DT)   extends Direction
  case class Fail(dt: DT) extends Direction

  trait StepValue:
    def constrain(d: Direction): Direction

  /**
   * Used for "?" and passes every time through unchanged.
   */
  object NoSpecValue extends StepValue:
    def constrain(d: Direction): Direction = d

  /**
   * The finest field, so it always answers Up, even when it accepts. Set {0,30} at 10:07:45 gives
   * 10:08:00, and the minutes field then rechecks the minute it rolled into.
   */
  case class SecondsValue(set: TreeSet[Int]) extends StepValue:
    if set.isEmpty then throw new RuntimeException("SecondsValue set is empty")
    def constrain(d: Direction): Direction =
      val s = d.dt.getSecond
      if set.contains(s) then Up(d.dt)
      else
        set.filter(_ > s).headOption match
          case Some(ns) =>
            Up(d.dt.withSecond(ns))
          case None =>
            Up(d.dt.plusMinutes(1).withSecond(set.head))

  case class MinutesValue(set: TreeSet[Int]) extends StepValue:
    if set.isEmpty then throw new RuntimeException("MinutesValue set is empty")
    def constrain(d: Direction): Direction =
      val m = d.dt.getMinute
      // Returning d itself keeps the incoming direction, so an Up pass keeps rising.
      if set.contains(m) then d
      else
        set.filter(_ > m).headOption match
          case Some(nm) =>
            Down(d.dt.withMinute(nm).withSecond(0))
          case None =>
            Up(d.dt.plusHours(1).withMinute(set.head).withSecond(0))

  case class HoursValue(set: TreeSet[Int]) extends StepValue:
    if set.isEmpty then throw new RuntimeException("HoursValue set is empty")
    def constrain(d: Direction): Direction =
      val h = d.dt.getHour
      if set.contains(h) then d
      else
        set.filter(_ > h).headOption match
          case Some(nh) =>
            // Truncating to hours also zeroes minutes and seconds, so finer fields start from
            // their lowest value.
            Down(d.dt.withHour(nh).truncatedTo(ChronoUnit.HOURS))
          case None =>
            Up(d.dt.plusDays(1).withHour(set.head).truncatedTo(ChronoUnit.HOURS))

  case class DaysOfMonthValue(set: TreeSet[Int]) extends StepValue:
    if set.isEmpty then throw new RuntimeException("DaysOfMonthValue set is empty")
    def constrain(d: Direction): Direction =
      val dom = d.dt.getDayOfMonth
      if set.contains(dom) then d
      else
        val maxAllowed = d.dt.`with`(TemporalAdjusters.lastDayOfMonth()).getDayOfMonth
        // Only days that exist in this month count. Set {31} on 5 April finds none and moves Up to
        // 1 May.
        set.filter(n => n > dom && n <= maxAllowed).headOption match
          case Some(nd) =>
            Down(d.dt.withDayOfMonth(nd).truncatedTo(ChronoUnit.DAYS))
          case None =>
            Up(d.dt.plusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS))

  case class DaysOfMonthLast(last: Int) extends StepValue:
    def constrain(d: Direction): Direction =
      // Last day minus the offset: "L-2" in a 28-day February allows only the 26th. Past it, the
      // time moves to the next month.
      val allowed = d.dt.`with`(TemporalAdjusters.lastDayOfMonth()).minusDays(last).getDayOfMonth
      val dom = d.dt.getDayOfMonth
      if dom == allowed then d
      else if dom > allowed then
        Up(d.dt.plusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS))
      else
        Down(d.dt.withDayOfMonth(allowed).truncatedTo(ChronoUnit.DAYS))

  case class DaysOfMonthLastWeekday() extends StepValue:
    def constrain(d: Direction): Direction =
      // The month's last day, stepped back over a weekend. allowed keeps d.dt's time of day, so on
      // the same day it compares equal.
      val allowed = minusDaysUntil(d.dt.`with`(TemporalAdjusters.lastDayOfMonth()), dt => isWeekday(dt))
      if d.dt == allowed then d
      else if allowed.isBefore(d.dt) then
        Up(d.dt.plusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS))
      else
        Down(allowed.truncatedTo(ChronoUnit.DAYS))

  case class DaysOfMonthWeekday(dayOfMonth: Int) extends StepValue:
    def constrain(d: Direction): Direction =
      if d.dt.getDayOfMonth == dayOfMonth && isWeekday(d.dt) then d
      else
        // best keeps d.dt's time of day, so equality means the time is already on the chosen
        // weekday.
        val best = getClosestWeekday(dayOfMonth, d.dt)
        if best == d.dt then d
        else if best.isBefore(d.dt) then
          Up(d.dt.plusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS))
        else
          Down(best.truncatedTo(ChronoUnit.DAYS))

  case class MonthsValue(set: TreeSet[Int]) extends StepValue:
    if set.isEmpty then throw new RuntimeException("MonthsValue set is empty")
    def constrain(d: Direction): Direction =
      val m = d.dt.getMonthValue
      if set.contains(m) then d
      else
        set.filter(_ > m).headOption match
          case Some(nm) =>
            // A later month in the set resets to its 1st at midnight. Otherwise it moves Up to the
            // first set month of the next year.
            Down(d.dt.withMonth(nm).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS))
          case None =>
            Up(d.dt.plusYears(1).withMonth(set.head).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS))

  case class DaysOfWeekValue(set: TreeSet[Int]) extends StepValue:
    if set.isEmpty then throw new RuntimeException("DaysOfWeekValue set is empty")
    def constrain(d: Direction): Direction =
      val dow = d.dt.getDayOfWeek.getValue
      if set.contains(dow) then d
      else
        // Never answers Up. It walks day by day to the next allowed weekday, wrapping to the
        // smallest one, and may cross into another month or year.
        val ndow = set.filter(_ > dow).headOption.getOrElse(set.head)
        var next = d.dt.plusDays(1)
        while next.getDayOfWeek.getValue != ndow do next = next.plusDays(1)
        Down(next.truncatedTo(ChronoUnit.DAYS))

  case class DaysOfWeekLast(dow: Int) extends StepValue:
    def constrain(d: Direction): Direction =
      // Past the month's last occurrence of dow, the next day goes Up, so the month field rechecks
      // it.
      val allowed = getLastOfMonth(dow, d.dt)
      if d.dt == allowed then d
      else if d.dt.isAfter(allowed) then
        Up(d.dt.plusDays(1).truncatedTo(ChronoUnit.DAYS))
      else
        Down(allowed.truncatedTo(ChronoUnit.DAYS))

  case class DaysOfWeekCount(dow: Int, count: Int) extends StepValue with LoggingHelper2:
    def constrain(d: Direction): Direction =
      val allowed = getNthOfMonth(dow, count, d.dt)
      if d.dt == allowed then d
      else if d.dt.isAfter(allowed) then
        // Past this month's nth occurrence, it tries again from the 1st of next month.
        constrain(Down(d.dt.plusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)))
      else
        Down(allowed.truncatedTo(ChronoUnit.DAYS))

  case class YearsValue(set: TreeSet[Int]) extends StepValue:
    if set.isEmpty then throw new RuntimeException("YearsValue set is empty")
    def constrain(d: Direction): Direction =
      val y = d.dt.getYear
      if set.contains(y) then d
      else
        // Fail here is the only way the search ends with no result, e.g. "*" after 2099.
        set.find(_ > y) match
          case Some(ny) =>
            log.info( s"YearsValue truncate ${d.dt} withYear($ny)")
            Down(d.dt.withYear(ny).withMonth(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS))
          case None => Fail(d.dt)

  trait Step:
    def parse(s: String): StepValue

  object Seconds extends Step:
    val range = Range(0, 59)
    def parse(s: String): StepValue = SecondsValue(simpleParse(range, s, plainToInt(range)))

  object Minutes extends Step:
    val range = Range(0, 59)
    def parse(s: String): StepValue = MinutesValue(simpleParse(range, s, plainToInt(range)))

  object Hours extends Step:
    val range = Range(0, 23)
    def parse(s: String): StepValue = HoursValue(simpleParse(range, s, plainToInt(range)))

  object DaysOfMonth extends Step:
    val range = Range(1, 31)
    def parse(s: String): StepValue =
      // "?", then plain lists, then "L", "LW"/"WL", "L-n" (offset from last day) and "nW" (nearest
      // weekday). Anything else with L or W is a ParseException.
      if s == "?" then NoSpecValue
      else if !s.contains('L') && !s.contains('W') then DaysOfMonthValue(simpleParse(range, s, plainToInt(range)))
      else if s == "L" then DaysOfMonthLast(0)
      else if s == "LW" || s == "WL" then DaysOfMonthLastWeekday()
      else if s.startsWith("L-") then DaysOfMonthLast(plainToInt(Range(0, 31))(s.substring(2)))
      else if !s.endsWith("W") then throw new ParseException(s"Can't parse days of month $s", 0)
      else DaysOfMonthWeekday(plainToInt(Range(0, 31))(s.substring(0, s.length - 1)))

  object Months extends Step:
    def parse(s: String): StepValue = MonthsValue(simpleParse(Range(1, 12), s, monthToInt))

  object DaysOfWeek extends Step:
    def parse(s: String): StepValue =
      if s == "?" then NoSpecValue
      else if s == "L" then DaysOfWeekValue(TreeSet(6))
      else if !s.contains('L') && !s.contains('#') then
        DaysOfWeekValue(simpleParse(Range(1, 7), s, dayToInt).map(d => if d == 0 then 7 else d))
      else if s.endsWith("L") then DaysOfWeekLast(dayToInt(s.substring(0, s.length - 1)))
      else
        // Form dow#n, e.g. "MON#2" for the second Monday. n must be 1 to 5.
        val idx   = s.indexOf("#")
        val day   = dayToInt(s.substring(0, idx))
        val count = plainToInt(Range(1, 5))(s.substring(idx + 1))
        DaysOfWeekCount(day, count)

  object Years extends Step:
    val range = Range(1970, 2099)
    def parse(s: String): StepValue = YearsValue(simpleParse(range, s, plainToInt(range)))

  /**
   * Must follow cron field order, because build pairs the parts with these by position.
   */
  val Steps = List(Seconds, Minutes, Hours, DaysOfMonth, Months, DaysOfWeek, Years)

  def simpleParse(fullRange: Range, s: String, ti: String => Int): TreeSet[Int] =
    val ret = mutable.ArrayBuffer[Int]()
    s.split(",").foreach(s2 =>
      val slashPos = s2.indexOf("/")
      val every    = if slashPos >= 0 then plainToInt(Range(1, fullRange.to))(s2.substring(slashPos + 1)) else 1
      val range =
        (if slashPos >= 0 then s2.substring(0, slashPos) else s2) match
          case s3 if s3.indexOf("-") > 0 =>
            val dashPos = s3.indexOf("-")
            val (from, to) = (ti(s3.substring(0, dashPos)), ti(s3.substring(dashPos + 1)))
            // Days of week give Sunday as 7; a range that starts at Sunday (0-5, SUN-FRI) starts the
            // week there, so it runs from 0, which DaysOfWeek keeps as Sunday.
            Range(if fullRange == Range(1, 7) && from == 7 && to < 7 then 0 else from, to)
          case "*" => fullRange
          case s3  => if slashPos >= 0 then Range(ti(s3), fullRange.to) else { val plain = ti(s3); Range(plain, plain) }

      for i <- range.from to range.to by every do ret += i
    )
    TreeSet[Int]() ++ ret

  /**
   * Range bounds are inclusive. A non-numeric string becomes a ParseException too, so callers only
   * need to handle ParseException.
   */
  def plainToInt(range: Range)(s: String): Int =
    try
      val ret = s.toInt
      if ret < range.from || ret > range.to then throw new ParseException(s"Can't parse $s", 0)
      ret
    catch case nfe: NumberFormatException => throw new ParseException(s"Can't parse $s as an integer", 0)

  /**
   * Accepts JAN to DEC or 1 to 12.
   */
  def monthToInt(s: String): Int =
    MonthNames.indexOf(s) match
      case x if x > 0 => x
      case _ =>
        try
          val ret = s.toInt
          if ret < 1 || ret > 12 then throw new ParseException(s"Can't parse month $s", 0)
          ret
        catch case nfe: NumberFormatException => throw new ParseException(s"Can't parse $s as a month or integer", 0)

  /**
   * Names map through DayNames. Numbers 1 to 6 are Monday to Saturday, and both 0 and 7 give
   * Sunday (7).
   */
  def dayToInt(s: String): Int =
    DayNames.indexOf(s) match
      case x if x >= 0 => x
      case _ =>
        try
          s.toInt match
            case 0     => DayOfWeek.SUNDAY.getValue
            case 1     => DayOfWeek.MONDAY.getValue
            case 2     => DayOfWeek.TUESDAY.getValue
            case 3     => DayOfWeek.WEDNESDAY.getValue
            case 4     => DayOfWeek.THURSDAY.getValue
            case 5     => DayOfWeek.FRIDAY.getValue
            case 6     => DayOfWeek.SATURDAY.getValue
            case 7     => DayOfWeek.SUNDAY.getValue
            case _     => throw new ParseException(s"Can't parse $s as a day (0-6) or (SUN-SAT)", 0)
        catch case nfe: NumberFormatException => throw new ParseException(s"Can't parse $s as a day or integer", 0)
