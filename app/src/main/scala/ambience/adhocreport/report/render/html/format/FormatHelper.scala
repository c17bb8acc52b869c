/*
 * Turns a JSON cell value into display text for an HTML report, picking a formatter from the
 * column's data type and format pattern. The format overloads dispatch on type. Each typed branch
 * applies the pattern only when it appears verbatim in the matching list (numeric, date, time or
 * date-time). Otherwise the value falls back to ReportUtil.extractString. Binary values with an
 * image MIME type become base64 data URIs.
 */
package ambience.adhocreport.report.render.html.format

import ambience.adhocreport.report.ReportUtil
import com.alvator.arch.LoggingHelper2
import com.alvator.coredata.Data.{BinaryType, DecimalType, DoubleType, Int32Type, Int64Type, IsoLocalDateType, IsoLocalTimeType, StringType, TimestampType}
import com.alvator.coredata.Format.Context
import com.alvator.coredata._
import com.alvator.json.JsonLens
import io.circe.Json
import io.circe.generic.auto._

object FormatHelper extends LoggingHelper2 {

  /**
   * Curried form with the value last, so type, pattern, zone and context can be fixed once and the
   * result mapped over many cells.
   */
  def format(dataType: Data.Type, format: String, zoneId: String, cxt: Context)(value: Json): String =
    this.format(value, dataType, format, zoneId, cxt)

  def format(
    value: Json,
    dataType: Data.Type,
    format: String,
    zoneId: String,
    cxt: Context
  ): String = dataType match {

    case StringType                                              => formatString(value, format, cxt)
    case Int32Type | Int64Type                                   => formatInt32Int64(value, format, cxt)
    case DoubleType    if isNumericFormat(format)                => Format(format)(cxt)(value)
    case DecimalType   if isNumericFormat(format)                => formatDecimal(value, format, cxt)
    case IsoLocalDateType if isDateFormat(format) || isDateTimeFormat(format) => Format(format)(cxt)(value)
    case IsoLocalTimeType if isTimeFormat(format)                => Format(format)(cxt)(value)
    // Timestamps accept any pattern not in the numeric list, including an empty one; a numeric
    // pattern drops to the default branch.
    case TimestampType if !isNumericFormat(format)               => formatTimestamp(value, format, zoneId, cxt)
    case BinaryType =>
      // Images are rendered inline as a base64 data URI
      value.as[BinaryFormat] match {
        case Right(binFormat) if binFormat.mimeType.contains("image/") =>
          s"data:${binFormat.mimeType};base64,${binFormat.data}"
        case _ => ReportUtil.extractString(value)
      }
    case _ => ReportUtil.extractString(value)
  }

  def formatString(value: Json, format: String, cxt: Context): String = {
    if (isDateFormat(format) || isDateTimeFormat(format)) {
      val formatted = Format(format)(cxt)(value)

      // Output containing the marker "<string>" is discarded in favour of the raw value.
      if (formatted.contains("<string>")) ReportUtil.extractString(value) else formatted

    } else ReportUtil.extractString(value)
  }

  def formatInt32Int64(value: Json, format: String, cxt: Context): String =
    if (isNumericFormat(format))
      Format(format)(cxt)(value)
    else {
      // Tries Int first. A number too large for Int, such as 3000000000, then goes through BigInt.
      // Non-numeric JSON, such as a string, goes to extractString.
      val strOpt  = value.asNumber.flatMap(_.toInt.map(_.toString))
      val strOpt2 = if (strOpt.isEmpty) value.asNumber.flatMap(_.toBigInt).map(_.toString) else strOpt
      strOpt2.getOrElse(ReportUtil.extractString(value))
    }

  def formatDecimal(value: Json, format: String, cxt: Context): String = {
    // Accepts a JSON number or a numeric string like "12.50". Anything else is logged and passed
    // to Format as Json.Null.
    val bigDecimalJsonOpt = value.asNumber.flatMap(_.toBigDecimal.map(Json.fromBigDecimal))

    val bigDecimalJson = bigDecimalJsonOpt match {
      case Some(value)  => value
      case None         =>
        value.asString.flatMap(s => scala.util.Try(BigDecimal(s)).toOption) match {
          case Some(value)  => Json.fromBigDecimal(value)
          case None         =>
            log.warn(s"Unable to format Decimal type.\nvalue:$value\nformat:$format")
            Json.Null
        }
      }

    Format(format)(cxt)(bigDecimalJson)
  }

  def formatTimestamp(
    value: Json,
    format: String,
    zoneId: String,
    cxt: Context
  ): String = {

    // Either a plain epoch number or an extended-JSON {"$date": ...} object
    val longOpt = value.asNumber match {
      // toLong is None for a fractional number like 1.5, and the $date lookup is not tried for
      // numbers, so such values go to extractString.
      case Some(n)  => n.toLong
      case None     => JsonLens.root.$date.long.getOption(value)
    }

    def doFormat(timeLong: Long): String = FormatTimeDate.timestamp(cxt, timeLong, format, zoneId)

    longOpt.map(doFormat).getOrElse(ReportUtil.extractString(value))
  }

  def isDateFormat(pattern: String): Boolean = dateFormats.contains(pattern)

  def isTimeFormat(pattern: String): Boolean = timeFormats.contains(pattern)

  def isDateTimeFormat(pattern: String): Boolean = dateTimeFormat.contains(pattern)

  def isNumericFormat(pattern: String): Boolean = numericFormat.contains(pattern)

  /**
   * Decoded by circe's generic derivation from JSON fields named mimeType and data.
   */
  final case class BinaryFormat(mimeType: String, data: String)

  /**
   * Membership is exact string equality, so a pattern such as "#,##0.000" is not treated as
   * numeric.
   */
  val numericFormat = List(
    "0",
    "0.0",
    "0.00",
    "#,##0",
    "#,##0.0",
    "#,##0.00",
    "\u00A4#,##0",
    "\u00A4#,##0.00",
    "0%",
    "0.0%",
    "0.00%"
  )

  val dateFormats = List(
    "yy-mm-dd", "dd/mm/yy", "mm/dd/yy",
    "d M y", "d MM yy", "DD d MM yy", "M y", "MM yy"
  )

  val timeFormats = List(
    "hh:mm:ss", "hh:mm:ss TT", "hh:mm", "hh:mm TT"
  )

  val dateTimeFormat = List(
    "yy-mm-dd hh:mm", "yy-mm-dd hh:mm:ss",
    "dd/mm/yy hh:mm", "dd/mm/yy hh:mm:ss",
    "mm/dd/yy hh:mm", "mm/dd/yy hh:mm:ss"
  )

}
