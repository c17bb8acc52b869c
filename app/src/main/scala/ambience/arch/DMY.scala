package ambience.arch

import java.time.LocalDate

/** A calendar date as day, month and year. */
final case class DMY(day: Int, month: Int, year: Int)

object DMY {
  /** As ISO text, e.g. "2024-03-07". */
  def toString(dmy: DMY): String = s"${dmy.year}-${Arch.pad2(dmy.month)}-${Arch.pad2(dmy.day)}"

  def fromLocalDate(d: LocalDate): DMY = DMY(d.getDayOfMonth, d.getMonthValue, d.getYear)
}

/** A date given relative to today: "+3" or "-2" days, or with a unit "d", "w", "m" or "y" ("+1w"). */
object RelativeDMY {
  private val Offset = """([+-]\d+)([dwmy]?)""".r

  def offset(s: String): DMY = offset(s, LocalDate.now())

  def offset(s: String, today: LocalDate): DMY = DMY.fromLocalDate(s.trim match {
    case Offset(n, "w") => today.plusWeeks(n.toLong)
    case Offset(n, "m") => today.plusMonths(n.toLong)
    case Offset(n, "y") => today.plusYears(n.toLong)
    case Offset(n, _)   => today.plusDays(n.toLong)
    case _              => today
  })
}
