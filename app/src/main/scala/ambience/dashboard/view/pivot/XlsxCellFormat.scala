/*
 * Sets a number format on an XSSF cell style by registering a pattern with the workbook's data
 * format table. The listed plain patterns pass through unchanged. The two patterns starting with ¤
 * have that sign replaced by the configured currency code and gain an explicit negative section.
 * Any other pattern is only logged, and the style's format stays as it was.
 */
package ambience.dashboard.view.pivot

import com.alvator.arch.{Elixir, LoggingHelper2}
import org.apache.poi.xssf.usermodel.{XSSFCellStyle, XSSFDataFormat}
import ambience.module.ProjectConfig

object XlsxCellFormat extends LoggingHelper2 {

  /**
   * Read once, when the object is first used.
   */
  val CurrencyCode: String = Elixir.get[ProjectConfig].pc.getString("dashboard.pivot.xlsx-export.currency-code")

  def apply(formats: XSSFDataFormat, pattern: String)(style: XSSFCellStyle) : Unit = {
    pattern match {
      case "¤#,##0.00"  =>
        // With a currency code of EUR, this gives "EUR#,##0.00;-EUR#,##0.00", so negative values
        // show a minus sign before the code.
        style.setDataFormat(formats.getFormat(s"""$CurrencyCode#,##0.00;-$CurrencyCode#,##0.00"""))
      case s @ "#,##0.0" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "#,##0.00" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "0" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "0%" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "0.0" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "0.0%" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "0.00" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "#,##0" =>
        style.setDataFormat(formats.getFormat(s))
      case s @ "0.00%" =>
        style.setDataFormat(formats.getFormat(s))
      case "¤#,##0"    =>
        style.setDataFormat(formats.getFormat(s"""$CurrencyCode#,##0;-$CurrencyCode#,##0"""))
      // Unmatched patterns, including ones that differ only in spacing, fall through to this
      // branch.
      case f =>
        log.info(s"Ignoring format $f")
    }
  }
}
