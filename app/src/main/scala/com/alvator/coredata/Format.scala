package com.alvator.coredata

import com.alvator.coredata.FormatDate.MsCal
import io.circe.Json

import java.time.{Instant, LocalDate, LocalDateTime, LocalTime, OffsetDateTime, ZoneId}
import scala.util.Try

/**
 * Shows a JSON value by a display pattern (the choices the designers offer): numbers with fixed
 * decimals, thousands, currency or percent; dates and times (epoch millis, `{"$date": ...}` or ISO
 * text) in the context's calendar. Any other pattern shows the value by its type.
 */
object Format {
  /** The calendar dates are shown in (CalendarHelper). */
  final case class Context(calendar: String)

  val Choices: List[String] =
    "" :: "0" :: "0.0" :: "0.00" :: "#,##0" :: "#,##0.0" :: "#,##0.00" :: "¤#,##0" :: "¤#,##0.00" :: "0%" :: "0.0%" :: "0.00%"
      :: "yy-mm-dd" :: "dd/mm/yy" :: "mm/dd/yy" :: "d M y" :: "d MM yy" :: "DD d MM yy"
      :: "hh:mm:ss" :: "hh:mm:ss TT" :: "hh:mm" :: "hh:mm TT"
      :: "yy-mm-dd hh:mm" :: "yy-mm-dd hh:mm:ss" :: "dd/mm/yy hh:mm" :: "dd/mm/yy hh:mm:ss" :: "mm/dd/yy hh:mm" :: "mm/dd/yy hh:mm:ss"
      :: Nil

  /** What a value that can't be shown in the pattern shows. */
  val nullString: String = "-"

  val currency: String = "$"

  private val YMD       = FormatDate("yyyy-MM-dd")
  private val DMY       = FormatDate("dd/MM/yyyy")
  private val MDY       = FormatDate("MM/dd/yyyy")
  private val DMONY     = FormatDate("dd MMM yyyy")
  private val DMONTHY   = FormatDate("dd MMMM yyyy")
  private val DAYMONTHY = FormatDate("EEEE dd MMMM yyyy")
  private val HMS       = FormatLongTime("HH:mm:ss")
  private val HMSAMPM   = FormatLongTime("hh:mm:ss a")
  private val HM        = FormatLongTime("HH:mm")
  private val HMAMPM    = FormatLongTime("hh:mm a")

  def apply(pattern: String)(cxt: Context): Json => String = {
    def date(fns: (MsCal => String)*): Json => String =
      json => toMillis(json).map(ms => fns.map(_(MsCal(ms, cxt.calendar))).mkString(" ")).getOrElse(nullString)

    pattern match {
      case "0"          => number(_, "%.0f")
      case "0.0"        => number(_, "%.1f")
      case "0.00"       => number(_, "%.2f")
      case "#,##0"      => number(_, "%,.0f")
      case "#,##0.0"    => number(_, "%,.1f")
      case "#,##0.00"   => number(_, "%,.2f")
      case "¤#,##0"     => json => withSymbol(number(json, "%,.0f"), currency + _)
      case "¤#,##0.00"  => json => withSymbol(number(json, "%,.2f"), currency + _)
      case "0%"         => json => withSymbol(number(json, "%.0f", 100), _ + "%")
      case "0.0%"       => json => withSymbol(number(json, "%.1f", 100), _ + "%")
      case "0.00%"      => json => withSymbol(number(json, "%.2f", 100), _ + "%")
      case "yy-mm-dd"   => date(YMD)
      case "dd/mm/yy"   => date(DMY)
      case "mm/dd/yy"   => date(MDY)
      case "d M y"      => date(DMONY)
      case "d MM yy"    => date(DMONTHY)
      case "DD d MM yy" => date(DAYMONTHY)
      case "hh:mm:ss"   => date(HMS)
      case "hh:mm:ss TT" => date(HMSAMPM)
      case "hh:mm"      => date(HM)
      case "hh:mm TT"   => date(HMAMPM)
      case "yy-mm-dd hh:mm"    => date(YMD, HM)
      case "yy-mm-dd hh:mm:ss" => date(YMD, HMS)
      case "dd/mm/yy hh:mm"    => date(DMY, HM)
      case "dd/mm/yy hh:mm:ss" => date(DMY, HMS)
      case "mm/dd/yy hh:mm"    => date(MDY, HM)
      case "mm/dd/yy hh:mm:ss" => date(MDY, HMS)
      case _ => json => byType(json, cxt)
    }
  }

  /** The value shown by its type: whole numbers without decimals, others with two, dates in full. */
  def byType(json: Json, cxt: Context): String =
    json.fold(
      nullString,
      _.toString,
      n => if (n.toLong.isDefined) "%.0f".format(n.toDouble) else "%.2f".format(n.toDouble),
      s => s,
      a => s"<Array[${a.size}]>",
      o => toMillis(json).filter(_ => o.contains("$date"))
             .map(ms => s"${YMD(MsCal(ms, cxt.calendar))} ${HMS(MsCal(ms, cxt.calendar))}")
             .getOrElse(json.noSpaces))

  private def number(json: Json, pattern: String, scale: Double = 1): String =
    json.asNumber.map(_.toDouble).map(d => pattern.format(d * scale)).getOrElse(nullString)

  private def withSymbol(num: String, fn: String => String): String = if (num == nullString) num else fn(num)

  /**
   * Epoch millis of a date value: a number, {"$date": millis | ISO | {"$numberLong": "..."}}, ISO
   * date/date-time text, or ISO time text (taken as today).
   */
  def toMillis(json: Json): Option[Long] = {
    def fromText(s: String): Option[Long] =
      Try(OffsetDateTime.parse(s).toInstant.toEpochMilli)
        .orElse(Try(Instant.parse(s).toEpochMilli))
        .orElse(Try(LocalDateTime.parse(s).atZone(ZoneId.systemDefault).toInstant.toEpochMilli))
        .orElse(Try(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault).toInstant.toEpochMilli))
        .orElse(Try(LocalTime.parse(s).atDate(LocalDate.now).atZone(ZoneId.systemDefault).toInstant.toEpochMilli))
        .toOption
    json.asNumber.flatMap(_.toLong)
      .orElse(json.asString.flatMap(fromText))
      .orElse(json.hcursor.downField("$date").focus.flatMap { d =>
        d.asNumber.flatMap(_.toLong)
          .orElse(d.asString.flatMap(fromText))
          .orElse(d.hcursor.downField("$numberLong").as[String].toOption.flatMap(_.toLongOption))
      })
  }
}

/** Format for values that may come as text: a number given as text is shown as a number. */
object Format2 {
  def apply(pattern: String, cxt: Format.Context): Json => String = {
    val format = Format(pattern)(cxt)
    json => format(json.asString.flatMap(s => Try(BigDecimal(s.trim)).toOption).map(Json.fromBigDecimal).getOrElse(json))
  }
}
