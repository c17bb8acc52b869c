/*
 * Turns a report Format into an Excel number-format pattern and applies it to POI cell styles.
 * getPattern uses the Format's custom pattern when there is one. Otherwise it builds a locale
 * NumberFormat from the Format's type, sets its digit and grouping options, and takes the
 * DecimalFormat pattern. Both paths swap the generic currency sign for the configured symbol. A
 * CellFormat holds the finished pattern and sets it on a style through the generator.
 */
package com.alvator.report2.physical.xlsx

import scala.language.`3.0-migration`
import java.text.{DecimalFormat, NumberFormat}
import java.util.Locale

import com.alvator.arch.{Elixir, LoggingHelper2, SystemConfig}
import com.alvator.report2.raw.model.Format
import org.apache.poi.xssf.usermodel.XSSFCellStyle

case class CellFormat(formatString: String) extends LoggingHelper2 {
  def setStyle(gen: XLSXGenerator, cellStyle: XSSFCellStyle) {
    try {
      // If resolving the pattern fails, the exception is logged with the pattern and not rethrown,
      // so rendering goes on and the style keeps its earlier data format.
      cellStyle.setDataFormat(gen.getDataFormat(formatString))
    }
    catch {
      case ex: Exception => log.warn("Unable to set format: " + formatString)
    }
  }
}

object CellFormat {
  val sysConfig: SystemConfig = Elixir.get(classOf[SystemConfig])
  /**
   * Read once, when the companion object is first used.
   */
  val CurrencySymbol: String  = sysConfig.config.getString("elixir.rml.xlsx.currency-symbol")

  def getPattern(locale: Locale, format: Format): Option[String] = {
    Option(format.getCustomPattern).map(fixupCurrency).orElse(getNumberPattern(getNumberFormat(locale, format)))
  }

  def getNumberPattern(optF: Option[NumberFormat]): Option[String] = {
    optF match {
      // Only a DecimalFormat exposes a pattern, so any other NumberFormat gives None.
      case Some(df: DecimalFormat) => Some(fixupCurrency(df.toPattern))
      case _ => None
    }
  }

  def fixupCurrency(pattern: String): String = {
    // With a configured symbol of "$", "¤#,##0.00" becomes "$#,##0.00".
    if (CurrencySymbol != "¤") {
      pattern.replace("¤", CurrencySymbol)
    }
    else pattern
  }

  def isNumeric(format: Format): Boolean = {
    format.getType match {
      case "Number" | "Currency" | "Percent" => true
      case _ => false
    }
  }

  def getNumberFormat(locale: Locale, format: Format): Option[NumberFormat] = {
    val optNF: Option[NumberFormat] = format.getType match {
      case "Number" => Some(NumberFormat.getNumberInstance(locale))
      case "None" => None
      case "Currency" => Some(NumberFormat.getCurrencyInstance(locale))
      case "Percent" => Some(NumberFormat.getPercentInstance(locale))
      case "Date/Time" => None
    }
    optNF.map(nf => configNumberFormatter(nf, format))
  }

  /**
   * Mutates nf in place and returns the same instance; grouping size and decimal-separator display
   * apply only to a DecimalFormat.
   */
  private def configNumberFormatter(nf: NumberFormat, format: Format): NumberFormat = {
    nf.setMinimumIntegerDigits(format.getMinIntegerDigits)
    nf.setMaximumIntegerDigits(format.getMaxIntegerDigits)
    nf.setMinimumFractionDigits(format.getMinFractionDigits)
    nf.setMaximumFractionDigits(format.getMaxFractionDigits)
    nf.setGroupingUsed(format.isGroupingUsed)
    nf match {
      case df: DecimalFormat =>
        df.setGroupingSize(format.getGroupingSize)
        df.setDecimalSeparatorAlwaysShown(format.isDecimalSeparatorAlwaysShown)
      case _ =>
    }
    nf
  }
}
