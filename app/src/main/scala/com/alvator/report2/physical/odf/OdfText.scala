/*
 * Turns one laid-out report rectangle into a single spreadsheet cell. render builds a typed cell
 * (currency, number, percentage or timestamp) when the rectangle's raw element is a Field with a
 * recognised format; otherwise it builds a string cell from the rectangle's Text elements. Styling
 * has two layers, both registered with the document's style manager: a data style made from the
 * format pattern, and a presentation style made from the first Text's font and alignment plus the
 * rectangle's colours and borders. When no custom pattern is set, getFormatPattern rebuilds one
 * from the format settings and the default locale.
 */
package com.alvator.report2.physical.odf

import java.util.{ Currency, Locale, Date }
import java.text.{ DateFormat, DecimalFormat, NumberFormat, SimpleDateFormat }

import scala.jdk.CollectionConverters._
import scala.collection.mutable.ListBuffer

import com.alvator.arch.{ LoggingHelper, XMLUtil }
import com.alvator.arch.StringUtil.notEmpty
import com.alvator.odf._
import com.alvator.odf.PresentationStyle._
import com.alvator.odf.spreadsheet._
import com.alvator.report2.raw.model.{ Field, Format }
import com.alvator.report2.logical.model.{ Rectangle, Text }

class OdfText(obj: Rectangle) extends OdfElement with LoggingHelper {

  val rc = new java.awt.Rectangle (
    obj.getLeft, obj.getTop, obj.getWidth, obj.getHeight
  )

  def splitNewLines(): Boolean = true

  def render(sheet: Sheet, cxt: OdfRenderContext): Option[Cell] = {

    val optField = obj.getRaw match {
      case fld: Field => Some(fld)
      case _ => None
    }

    // optFormat is None when the raw element is not a Field, when its format is null, or when the
    // type is "None"; any other type passes, even one that gets no typed cell later.
    val optFormat = for {
      field <- optField
      format <- Option(field.getFormat)
      if format.getType != "None"
    } yield format

    val parentStyle = {
      optFormat.flatMap { format =>
        val pattern = getFormatPattern(format)
        // A format type not listed here gets no data style, so the presentation style has no
        // parent.
        val optStyle = format.getType match {
          case "Number" => Some(NumberStyle.fromPattern(pattern))
          case "Currency" => Some {
            // The currency code comes from the default locale, not from the format.
            CurrencyStyle.fromPattern(pattern,
              Currency.getInstance(Locale.getDefault).getCurrencyCode)
          }
          case "Percent" => Some(PercentageStyle.fromPattern(pattern))
          case "Date/Time" => Some(new DateStyle(pattern))
          case _ => None
        }
        optStyle.map { style =>
          val styleId = cxt.doc.content.styleManager.getStyleId(style)
          AbstractDataStyle.getDataStyleId(styleId)
        }
      }
    }

    // Only the first logical element supplies font and alignment, and it must be a Text or the
    // cast throws.
    val txt = obj.getLogicalElement(0).asInstanceOf[Text]
    val pstyles = new ListBuffer[XMLUtil.Attr]
    if (txt.isFontBold) pstyles += Bold
    if (txt.isFontItalic) pstyles += Italic
    if (txt.isFontUnderline) pstyles += Underline
    if (txt.isFontStrikethrough) pstyles += Strikethrough

    txt.getTextAlign match {
      case "Left" => pstyles += HorizontalAlignLeft
      case "Right" => pstyles += HorizontalAlignRight
      case "Justify" => pstyles += HorizontalAlignJustify
      case "Center" => pstyles += HorizontalAlignCenter
      // An unrecognised alignment is only logged, and the cell gets no horizontal alignment
      // attribute.
      case unknown => warn("Unknown text align: " + unknown)
    }

    // Vertical alignment is read from the Field and defaults to "Top" when the raw element is not
    // a Field; "Center" maps to the middle attribute.
    val valign = optField.map(_.getVerticalAlign).getOrElse("Top")
    valign match {
      case "Top" => pstyles += VerticalAlignTop
      case "Bottom" => pstyles += VerticalAlignBottom
      case "Center" => pstyles += VerticalAlignMiddle
      case unknown => warn("Unknown vertical align: " + unknown)
    }

    pstyles += FontName(odfFont(txt.getFontName))
    // The size is divided by 20, so 240 gives 12.
    pstyles += FontSize(txt.getFontSize/20)

    // opt drops null or blank colours, so no colour attribute is emitted for them.
    opt(txt.getFontColor) foreach { ofg =>
      pstyles += FontColor(odfColor(ofg))
    }

    opt(obj.getBackgroundColor) foreach { obg =>
      pstyles += BackgroundColor(odfColor(obg))
    }

    // All checked sides share one width, style and colour, and each unchecked side gets no border
    // attribute.
    if (obj.isBorderLeft || obj.isBorderTop || obj.isBorderRight || obj.isBorderBottom) {
      val width = obj.getBorderWidth/20
      val style = odfBorderStyle(obj.getBorderStyle)
      val color = odfColor(obj.getBorderColor)
      if (obj.isBorderLeft) pstyles += BorderLeft(width, style, color)
      if (obj.isBorderTop) pstyles += BorderTop(width, style, color)
      if (obj.isBorderRight) pstyles += BorderRight(width, style, color)
      if (obj.isBorderBottom) pstyles += BorderBottom(width, style, color)
    }

    val pstyle = PresentationStyle(None, parentStyle, pstyles.toList)
    val styleId = cxt.doc.content.styleManager.getStyleId(pstyle)

    optFormat match {
      case Some(format) if format.getType == "Currency" =>
        // The raw value is passed in its string form; String.valueOf turns a null value into
        // "null".
        Some(CurrencyCell(String.valueOf(obj.getRawValue), styleId))
      // A Date/Time format whose raw value is not a java.util.Date yields no cell at all.
      case Some(format) if format.getType == "Date/Time" => obj.getRawValue match {
        case date: Date => Some(TimestampCell(date.getTime, styleId))
        case _ => None
      }
      case Some(format) if format.getType == "Number" =>
        Some(NumberCell(String.valueOf(obj.getRawValue), styleId))
      case Some(format) if format.getType == "Percent" =>
        Some(PercentageCell(String.valueOf(obj.getRawValue), styleId))

      // no format, or a format type without a typed cell: plain text
      case _ => {
        // Every Text element contributes one entry, and each entry goes through cxt.substitute
        // before it becomes part of the cell.
        val txtList = obj.getLogicalElementList.asScala.collect {
          case txt: Text => txt.getText
        }.toList

        Some(StringCell(txtList.map(cxt.substitute(_)), Some(styleId)))
      }
    }
  }

  /**
   * Returns None for null, empty or whitespace-only input; otherwise returns the trimmed text, so
   * " red " gives Some("red").
   */
  def opt(s: String): Option[String] = {
    if (s == null) None
    else {
      val test = s.trim
      if (test.length == 0) None else Some(test)
    }
  }

  override def toString = {
    val txtList = obj.getLogicalElementList.asScala.collect {
      case txt: Text => txt.getText
    }.toList

    txtList.mkString("OdfText(", "\n", ")")
  }

  /**
   * A non-empty custom pattern always wins; a type without a known formatter yields an empty
   * pattern.
   */
  def getFormatPattern(format: Format) = {
    if (notEmpty(format.getCustomPattern)) format.getCustomPattern
    else {
      val locale = Locale.getDefault
      format.getType match {
        case "Number" => configNumberFormatter(
          NumberFormat.getNumberInstance(locale), format).toPattern
        case "Currency" => configNumberFormatter(
          NumberFormat.getCurrencyInstance(locale), format).toPattern
        case "Percent" => configNumberFormatter(
          NumberFormat.getPercentInstance(locale), format).toPattern
        case "Date/Time" => getDateTimeFormat(locale, format).toPattern
        case _ => ""
      }
    }
  }

  /**
   * For example, date "None" with time "Short" gives a time-only format, and an unrecognised style
   * name falls back to SHORT.
   */
  def getDateTimeFormat(locale: Locale, format: Format) : SimpleDateFormat = {
    // -1 means the date or time part is omitted
    def getStyle(style: String) = style match {
      case "Full"   => DateFormat.FULL
      case "Long"   => DateFormat.LONG
      case "Medium" => DateFormat.MEDIUM
      case "Short"  => DateFormat.SHORT
      case "None"   => -1
      case _        => DateFormat.SHORT
    }
    val date = getStyle(format.getDateFormat)
    val time = getStyle(format.getTimeFormat)
    val df = 
      if (date == -1 && time != -1) DateFormat.getTimeInstance(time, locale)
      else if (time == -1) DateFormat.getDateInstance(date, locale)
      else DateFormat.getDateTimeInstance(date, time, locale)
    // The cast relies on the JDK factories returning SimpleDateFormat instances.
    df.asInstanceOf[SimpleDateFormat]
  }

  /**
   * Minimums are set before maximums, and DecimalFormat lowers a minimum that exceeds a later
   * maximum: with min 3 and max 1, both become 1.
   */
  private def configNumberFormatter(nf: NumberFormat, format: Format) = {
    val df = nf.asInstanceOf[DecimalFormat]
    df.setMinimumIntegerDigits(format.getMinIntegerDigits)
    df.setMaximumIntegerDigits(format.getMaxIntegerDigits)
    df.setMinimumFractionDigits(format.getMinFractionDigits)
    df.setMaximumFractionDigits(format.getMaxFractionDigits)
    df.setGroupingUsed(format.isGroupingUsed)
    df.setGroupingSize(format.getGroupingSize)
    df.setDecimalSeparatorAlwaysShown(format.isDecimalSeparatorAlwaysShown)
    df
  }
}
