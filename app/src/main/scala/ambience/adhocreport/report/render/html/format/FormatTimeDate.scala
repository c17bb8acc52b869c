/*
 * Renders epoch-millisecond timestamps as text and parses time-of-day strings, translating the
 * report's own format codes into java.time patterns through toStandardFormat. timestamp fetches or
 * builds a DateTimeFormatter from a shared cache, then formats in the ISO calendar or, for the
 * Buddhist calendar, as a ThaiBuddhistDate.
 */
package ambience.adhocreport.report.render.html.format

import java.time.chrono.ThaiBuddhistDate
import java.time.format.DateTimeFormatter
import java.time._
import java.time.format.DateTimeFormatter.ofPattern
import scala.collection.mutable
import scala.util.Try
import com.alvator.coredata.Format
import ambience.CalendarHelper
import FormatHelper._

object FormatTimeDate {

  // format --> formatter
  private lazy val formatters = mutable.ListBuffer[(String, DateTimeFormatter)]()

  def timestamp(cxt: Format.Context,
                timeLong: Long,
                format: String,
                zoneId: String)
  : String = {

    // The cache is scanned linearly under its lock and keyed by the raw format, so an empty format
    // is stored under "" but built from the default "yyyy-MM-dd HH:mm:ss".
    val formatter: DateTimeFormatter = formatters.synchronized { formatters.find(_._1 == format) match {
      case Some((_, f)) => f
      case None => {
        val format2 = if (format.isEmpty) "yyyy-MM-dd HH:mm:ss" else format
        val f = ofPattern(toStandardFormat(format2))
        formatters += (format -> f)
        f
      }
    } }

    if (cxt.calendar == CalendarHelper.Buddhist) {
      val instant = Instant.ofEpochMilli(timeLong)
      val zId = zone(zoneId)
      // The instant is split into zone-local date and time so ThaiBuddhistDate can shift the year
      // to the Buddhist era.
      val localDate = LocalDate.ofInstant(instant, zId)
      val localTime = LocalTime.ofInstant(instant, zId)
      ThaiBuddhistDate.from(localDate).atTime(localTime).format(formatter)
    } else {
      val local = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeLong), zone(zoneId))
      local.format(formatter)
    }
  }

  def timeStringToLocalDate(timeStr: String, format: String): Option[LocalDateTime] = 
    Try {
      // Unrecognised formats fall back to "hh:mm:ss", which becomes 24-hour "HH:mm:ss"; any parse
      // error yields None, and the time is attached to today's date.
      val format2 = if (isTimeFormat(format)) format else "hh:mm:ss"
      val standardFormat = toStandardFormat(format2)
      val formatter = DateTimeFormatter.ofPattern(standardFormat)
      LocalTime.parse(timeStr, formatter).atDate(LocalDate.now)
    }.toOption

  // convert format to standard format
  def toStandardFormat(format: String): String = format match {
    // Report codes use "hh" for 24-hour time unless "TT" follows, e.g. "hh:mm TT" becomes "hh:mm
    // a".
    case "hh:mm" => "HH:mm"
    case "hh:mm TT" => "hh:mm a"
    case "hh:mm:ss" => "HH:mm:ss"
    case "hh:mm:ss TT" => "hh:mm:ss a"
    case "d M y" => "d MMM yyyy"
    case "d MM yy" => "d MMMM yyyy"
    case "M y" => "MMM yyyy"
    case "MM yy" => "MMMM yyyy"
    case "yy-mm-dd" => "yyyy-MM-dd"
    case "yy-mm-dd hh:mm" => "yyyy-MM-dd HH:mm"
    case "yy-mm-dd hh:mm:ss" => "yyyy-MM-dd HH:mm:ss"
    case "mm/dd/yy" => "MM/dd/yyyy"
    case "mm/dd/yy hh:mm" => "MM/dd/yyyy HH:mm"
    case "mm/dd/yy hh:mm:ss" => "MM/dd/yyyy HH:mm:ss"
    case "dd/mm/yy" => "dd/MM/yyyy"
    case "dd/mm/yy hh:mm" => "dd/MM/yyyy HH:mm"
    case "dd/mm/yy hh:mm:ss" => "dd/MM/yyyy HH:mm:ss"
    case "DD d MM yy" => "EEEE d MMMM yyyy"
    // Any other string is used unchanged as a java.time pattern.
    case _ => format
  }

  private def zone(zoneId: String): ZoneId =
    if (zoneId.isEmpty) ZoneId.systemDefault()
    else ZoneId.of(zoneId)

}
