/*
 * Turns BSON values into display text from a set of spreadsheet-style pattern names. apply picks
 * one formatting function per pattern: number patterns go through numberFormat or percentFormat
 * with printf-style strings, and date and time patterns go through dateFormat with the FormatDate
 * and FormatLongTime formatters, using the calendar of the given Format.Context. Combined
 * date-time patterns call dateFormat twice on the same value and join the two parts with a space.
 * Any pattern apply does not know formats by the value's BSON type instead.
 */
package ambience
package layout

import com.alvator.coredata.{Format, FormatDate, FormatLongTime, FormatTime}
import com.alvator.coredata.FormatDate.MsCal

import java.time.{Instant, LocalDate, LocalDateTime, ZoneId}

import scala.util.Try

import org.bson._

object BsonFormat:
  /**
   * Pattern names offered for choice. Every non-empty name has its own case in apply, and the
   * empty name falls to the type-based default.
   */
  val Choices =
    "" :: "0" :: "0.0" :: "0.00" :: "#,##0" :: "#,##0.0" :: "#,##0.00" :: "¤#,##0" :: "¤#,##0.00" :: "0%" :: "0.0%" :: "0.00%"
      :: "yy-mm-dd" :: "dd/mm/yy" :: "mm/dd/yy" :: "d M y" :: "d MM yy" :: "DD d MM yy"
      :: "hh:mm:ss" :: "hh:mm:ss TT" :: "hh:mm" :: "hh:mm TT"
      :: "yy-mm-dd hh:mm" :: "yy-mm-dd hh:mm:ss" :: "dd/mm/yy hh:mm" :: "dd/mm/yy hh:mm:ss" :: "mm/dd/yy hh:mm" :: "mm/dd/yy hh:mm:ss"
      :: Nil

  /** The currency symbol added to a currency amount. */
  val currency: String = "$"

  /**
   * When true the symbol is a prefix, giving "$1,235"; when false it is a suffix, giving "1,235$".
   */
  val currencyBefore: Boolean = true

  /** Text that the currency and percent formats leave without a symbol. */
  val nullString: String =  "-"

  /**
   * String.format rounds half up and uses the default locale, so "%,.0f" turns 1234.5 into "1,235"
   * where that locale groups with commas.
   */
  val NF0F = "%.0f"

  val NF1F = "%.1f"

  val NF2F = "%.2f"

  val NF0T = "%,.0f"

  val NF1T = "%,.1f"

  val NF2T = "%,.2f"

  val YMD = FormatDate("yyyy-MM-dd")

  val DMY = FormatDate("dd/MM/yyyy")

  val MDY = FormatDate("MM/dd/yyyy")

  val DMONY = FormatDate("dd MMM yyyy")

  val DMONTHY = FormatDate("dd MMMM yyyy")

  val DAYMONTHY = FormatDate("EEEE dd MMMM yyyy")

  /**
   * The FormatLongTime values are handed to dateFormat, which calls them on an MsCal built from
   * epoch milliseconds.
   */
  val HMS = FormatLongTime("HH:mm:ss")

  val HMSAMPM = FormatLongTime("hh:mm:ss a")

  val HM = FormatLongTime("HH:mm")

  val HMAMPM = FormatLongTime("hh:mm a")

  val HMS_TIME = FormatTime("hh:mm:ss")

  val HMSAMPM_TIME = FormatTime("hh:mm:ss a")

  val HM_TIME = FormatTime("hh:mm")

  val HMAMPM_TIME = FormatTime("hh:mm a")

  /**
   * The pattern is matched only once, and the returned function keeps the context for every value
   * it formats later.
   */
  def apply(pattern: String)(using cxt: Format.Context): BsonValue => String = pattern match
    case "0"  => numberFormat(_, NF0F)
    case "0.0"  => numberFormat(_, NF1F)
    case "0.00"  => numberFormat(_, NF2F)
    case "#,##0"  => numberFormat(_, NF0T)
    case "#,##0.0" => numberFormat(_, NF1T)
    case "#,##0.00" => numberFormat(_, NF2T)
    // The symbol is added only when the text differs from nullString, so a number 1234.5 gives
    // "1,235" and then "$1,235".
    case "¤#,##0"  => num1 =>
      val num = numberFormat(num1, NF0T)
      if num != nullString then
        if currencyBefore then s"${currency}$num" else s"$num$currency"
      else num
    case "¤#,##0.00"  => num1 =>
      val num = numberFormat(num1, NF2T)
      if num != nullString then
        if currencyBefore then s"${currency}$num" else s"$num$currency"
      else num
    // percentFormat scales by 100 first, so 0.256 under "0.0%" becomes 25.6 and then "25.6%".
    case "0%"     => num1 =>
      val num = percentFormat(num1, NF0F)
      if num != nullString then s"$num%" else num
    case "0.0%"     => num1 =>
      val num = percentFormat(num1, NF1F)
      if num != nullString then s"$num%" else num
    case "0.00%"     => num1 =>
      val num = percentFormat(num1, NF2F)
      if num != nullString then s"$num%" else num
    case "yy-mm-dd"    => dateFormat(_, YMD)
    case "dd/mm/yy"    => dateFormat(_, DMY)
    case "dd/mm/yy hh:mm:ss"    =>
      // Both halves read the same value, so a string that cannot be parsed yields two empty parts
      // and a single space.
      date => dateFormat(date, DMY) + " " + dateFormat(date, HMS)
    case "dd/mm/yy hh:mm"    =>
      date => dateFormat(date, DMY) + " " + dateFormat(date, HM)
    case "yy-mm-dd hh:mm"    =>
      date => dateFormat(date, YMD) + " " + dateFormat(date, HM)
    case "yy-mm-dd hh:mm:ss"    =>
      date => dateFormat(date, YMD) + " " + dateFormat(date, HMS)
    case "mm/dd/yy"    => dateFormat(_, MDY)
    case "d M y"       => dateFormat(_, DMONY)
    case "d MM yy"     => dateFormat(_, DMONTHY)
    case "DD d MM yy"  => dateFormat(_, DAYMONTHY)
    case "hh:mm"       => dateFormat(_, HM)
    case "hh:mm TT"    => dateFormat(_, HMAMPM)
    case "hh:mm:ss"    => dateFormat(_, HMS)
    case "hh:mm:ss TT" => dateFormat(_, HMSAMPM)
    case "mm/dd/yy hh:mm:ss"    =>
      date => dateFormat(date, MDY) + " " + dateFormat(date, HMS)
    case "mm/dd/yy hh:mm"    =>
      date => dateFormat(date, MDY) + " " + dateFormat(date, HM)
    // Any other pattern, the empty one included, formats by the value's type
    case _ =>
      // The BsonInt32 and BsonInt64 cases must stay before BsonNumber, which also matches them and
      // would give two decimals. For example, the array case gives "<Array[3]>" and a boolean
      // gives "<BOOLEAN>".
      value => value match
        case _: BsonInt32  => numberFormat(value, NF0F)
        case _: BsonInt64  => numberFormat(value, NF0F)
        case _: BsonNumber => numberFormat(value, NF2F)
        case _: BsonDateTime => dateFormat(value, YMD) + " " + dateFormat(value, HMS)
        case a: BsonArray    => s"<Array[${a.size()}]>"
        case s: BsonString   => s.getValue
        case v => s"<${v.getBsonType.name()}>"

  def numberFormat(num: BsonValue, pattern: String): String = num match
    // The value goes through doubleValue, so a BsonInt64 beyond 2^53 loses exact digits.
    case num: BsonNumber => pattern.format(num.doubleValue)
    case v => s"<${v.getBsonType.name()}>"

  def percentFormat(num: BsonValue, pattern: String): String = num match
    case num: BsonNumber => pattern.format(num.doubleValue * 100)
    case v => s"<${v.getBsonType.name()}>"

  /**
   * A BsonInt64 is read as epoch milliseconds just like a BsonDateTime. Text that parseToLong
   * rejects gives "", and other types such as BsonInt32 give their type name in angle brackets.
   */
  def dateFormat(date: BsonValue, df: FormatDate.MsCal => String)(using context: Format.Context): String  = date match
    case date: BsonInt64  => df(MsCal(date.getValue, context.calendar))
    case date: BsonDateTime => df(MsCal(date.getValue, context.calendar))
    case date: BsonString =>
      parseToLong(date.getValue).map(ms => df(MsCal(ms, context.calendar))).getOrElse("")
    case v => s"<${v.getBsonType.name()}>"

  /** Parses an ISO local date-time or date in the system zone to epoch milliseconds. */
  def parseToLong(s: String): Option[Long] =
    // A full date-time is tried first. Text with no time part then falls back to the start of that
    // day in the system zone, and None follows when both fail.
    val when = Try(LocalDateTime.parse(s)).map(dt => dt.atZone(ZoneId.systemDefault)).orElse(
      Try(LocalDate.parse(s))map (d => d.atStartOfDay(ZoneId.systemDefault)))
    when.toOption.map(z => Instant.from(z).toEpochMilli)
end BsonFormat
