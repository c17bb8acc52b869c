package com.alvator.report2.physical.xlsx

import java.text.{NumberFormat, ParsePosition}

import com.alvator.arch.LoggingHelper2
import com.alvator.report2.logical.model.{Rectangle, Text => LogicalText}
import com.alvator.report2.physical.xlsx.CellStyleManager.{CellStyle, MyFont}
import com.alvator.report2.raw.model.Field
import org.apache.poi.common.usermodel.HyperlinkType

import scala.collection.mutable

/**
 * Models a text area within a <code>PhysicalDocument</code>.
 *
 * @param rc
 * the data to be rendered
 */
class Text(rc: Rectangle) extends Element(rc.getLeft, rc.getTop, rc.getWidth, rc.getHeight) {

  import Text._

  /**
   * Render this text object.
   *
   * @param gen
   * The generator for the cell
   */
  override def render(gen: XLSXGenerator): Unit = {
    var cellstyle = createCellStyle(rc)
    val sb = new mutable.StringBuilder()
    var adjusted = false
    var _hyperlinkUrl: Option[String] = None

    val it = rc.getLogicalElementIterator
    while (it.hasNext) {
      val obj = it.next
      if (obj.isInstanceOf[LogicalText]) {
        val txt = obj.asInstanceOf[LogicalText]
        // Only the first text element sets the font; later elements just add their text under that
        // style.
        if (!adjusted) {
          cellstyle = defineFontStyle(cellstyle, txt)
          adjusted = true
        }
        sb.append(txt.getText)
        // A newline is added whenever more elements follow, whether or not they are text.
        if (it.hasNext) sb.append("\n")
        // The first non-blank URL wins; a URL that is empty after trimming counts as none.
        if (_hyperlinkUrl.isEmpty) {
          _hyperlinkUrl = Option(txt.getURL).map(_.trim)
          if (_hyperlinkUrl == Some(""))
            _hyperlinkUrl = None
        }
      }
    }
    val style = gen.getCellFormat(cellstyle)
    val cell = renderAcrossSpans(gen, style)
    val text = gen.substitute(sb.toString)
    if (gen.isForceNumbersAsText) cell.setCellValue(text)
    else {
      if (hasNumberFormat(rc)) {
        // Keeps only digits, signs and separators, so currency or percent symbols drop out:
        // "$1,234.50" becomes "1,234.50".
        val basicText = text.filter(c => c.isDigit || (c == '-') || (c == '.') || (c == ','))
        getNumber(basicText) match {
          case Some(value) =>
            // Percent formats show the value times 100, so "45%" is stored as 0.45.
            if (hasPercentFormat(rc)) cell.setCellValue(value.doubleValue() / 100.0)
            else cell.setCellValue(value.doubleValue())
          case None => cell.setCellValue(text)
        }
      } else {
        // A leading apostrophe keeps a number as text: "'007" is stored as the string "007", while
        // "'abc" keeps its apostrophe.
        if (text startsWith "'") {
          val portion = text.substring(1)
          val txt = if (getNumber(portion).isDefined) portion else text
          cell.setCellValue(txt)
        } else getNumber(text) match {
          case Some(value) => cell.setCellValue(value.doubleValue())
          case None => cell.setCellValue(text)
        }
      }
    }
    _hyperlinkUrl foreach { url =>
      val createHelper = gen.workbook.getCreationHelper
      val link = createHelper.createHyperlink(HyperlinkType.URL)
      link.setAddress(url)
      cell.setHyperlink(link)
    }
  }

  private def hasNumberFormat(rc: Rectangle) =
    getFormat(rc).exists(CellFormat.isNumeric)

  private def hasPercentFormat(rc: Rectangle) =
    getFormat(rc).exists { cf =>
      val t = cf.getType
      (t == "Percent") || (t == "Percent100")
    }

  private def getFormat(rc: Rectangle) =
    rc.getRaw match {
      case field: Field => Option(field.getFormat)
      case _ => None
    }

  /**
   * Invokes methods on modelObject to get font information and initializes
   * Excel specific font information
   *
   * @param cellstyle
   * The current cell style
   * @param textObject
   * The textObject providing the font information
   */
  private def defineFontStyle(cellstyle: CellStyle, textObject: LogicalText) = {
    val valign = textObject.getRaw match {
      case fld: Field => fld.getVerticalAlign
      case _ => "Top"
    }
    val newfont = MyFont(textObject.getFontName, textObject.getFontSize, textObject.isFontBold,
      textObject.isFontItalic, textObject.isFontUnderline, textObject.isFontStrikethrough,
      textObject.getFontColor, textObject.getTextAlign, valign)
    cellstyle.copy(font = Some(newfont))
  }
}

/**
 * Utility to calculate if a string field containing a number.
 */
object Text extends LoggingHelper2 {
  /**
   * Default-locale NumberFormat is not thread-safe, so every use of this shared instance is
   * synchronized.
   */
  private val nf = NumberFormat.getInstance

  /**
   * Evaluates a string to see if it contains a number and thus could successfully be converted into a
   * <code>Number</code> object. If the string contains a number the <code>Number</code> object representing
   * numeric value is returned. If the string cannot be converted, the return value is <code>None</code>.
   *
   * @param s
   * The string containing the possible number
   *
   * @return The <code>Number</code> object containing the numeric value of the string or <code>None</code> if the
   *         string doesn't contain a numeric value.
   */
  def getNumber(s: String): Option[Number] = {
    val buffer = s.trim
    // Blank or all-space input is never a number.
    if (buffer.length == 0) None
    else {
      try {
        val pos = new ParsePosition(0)
        this.synchronized {
          val ret = nf.parse(buffer, pos)
          // Parsing stops at the first unreadable character; the whole string must be used, so
          // "12abc" gives None.
          if (pos.getIndex < buffer.length) None
          else Some(ret)
        }
      }
      catch {
        case _: NumberFormatException =>
          log.warn("NumberFormatException in getNumber(\"" + buffer + "\")")
          None
      }
    }
  }
}
