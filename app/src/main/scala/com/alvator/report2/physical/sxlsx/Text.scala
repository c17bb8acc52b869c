/*
 * Turns a logical rectangle's text into the content of one spreadsheet cell. The rectangle's text
 * objects are joined with newlines. The first text object supplies the font, and the first
 * non-null URL becomes a hyperlink. The joined string goes through the generator's substitution
 * and is then written as a number or as a string. Numbers are recognised by the companion's
 * getNumber, which accepts a string only when a locale NumberFormat consumes all of it.
 */
package com.alvator.report2.physical.sxlsx

import java.text.NumberFormat
import java.text.ParsePosition

import org.apache.poi.common.usermodel.HyperlinkType

import com.alvator.arch.LoggingHelper2
import com.alvator.report2.logical.model.{ Rectangle => LRectangle }
import com.alvator.report2.logical.model.{ Text => LText }
import com.alvator.report2.raw.model.Field

object Text extends LoggingHelper2 {

  /**
   * NumberFormat is not thread-safe, so every parse runs inside synchronized.
   */
  private val nf = NumberFormat.getInstance

  /**
   * Blank input gives None; "12abc" parses to index 2 of 5 and gives None; a failed parse leaves
   * the index at 0 and also gives None.
   */
  def getNumber(s: String): Option[Number] = {
    val buffer = s.trim
    if (buffer.length == 0) None
    else {
      try {
        val pos = new ParsePosition(0)
        synchronized {
          val ret = nf.parse(buffer, pos)
          if (pos.getIndex < buffer.length) None
          else Some(ret)
        }
      }
      catch {
        case ex: NumberFormatException =>
          log.warn(s"""NumberFormatException in getNumber("$buffer")""")
          None
      }
    }
  }
}

class Text(rc: LRectangle) extends Element(rc.getLeft, rc.getTop, rc.getWidth, rc.getHeight) {

  override def render(gen: SXLSXGenerator): Unit = {
    var cellStyle = createCellStyle(rc)
    val sb = new StringBuilder()

    // TODO - possible enhancement to support multiple fonts per cell
    var adjusted = false
    var hyperlinkUrl: Option[String] = None
    val it = rc.getLogicalElementIterator
    while(it.hasNext) {
      it.next match {
        case textObject: LText =>
          // Only the first text object defines the font; later ones add text alone.
          if (!adjusted) {
            cellStyle = defineFontStyle(cellStyle, textObject)
            adjusted = true
          }
          sb.append(textObject.getText)
          // Added whenever any element remains, text or not, so a trailing non-text element leaves
          // a final newline.
          if (it.hasNext) sb.append("\n")
          // Option(null) is None, so later objects are checked until a non-null URL is found.
          if (hyperlinkUrl.isEmpty) hyperlinkUrl = Option(textObject.getURL)
        case _ =>
      }
    }
    val style = gen.getCellFormat(cellStyle)
    val cell = renderAcrossSpans(gen, style)
    val text = gen.substitute(sb.toString)
    // This setting writes even numeric-looking text as a string.
    if (gen.isForceNumbersAsText) {
      cell.setCellValue(text)
    } else {
      // A leading apostrophe on a number keeps it as text without the apostrophe ("'007" becomes
      // "007"); other text keeps it ("'abc" stays "'abc").
      if (text.startsWith("'")) {
        val portion = text.substring(1)
        cell.setCellValue(if (Text.getNumber(portion).isDefined) portion else text)
      } else {
        Text.getNumber(text) match {
          case Some(value) =>
            cell.setCellValue(value.doubleValue());
          case None =>
            cell.setCellValue(text)
        }
      }
    }
    hyperlinkUrl foreach { url =>
      val createHelper = gen.workbook.getCreationHelper
      val link = createHelper.createHyperlink(HyperlinkType.URL)
      link.setAddress(url)
      cell.setHyperlink(link)
    }
  }

  /**
   * Vertical alignment comes from the raw Field, defaulting to "Top"; copy keeps every other style
   * setting and replaces only the font.
   */
  private def defineFontStyle(cellstyle: CellStyleManager.CellStyle, textObject: LText): CellStyleManager.CellStyle = {
    val newFont = new CellStyleManager.MyFont(
      fontName = textObject.getFontName
      , fontSize = textObject.getFontSize
      , fontBold = textObject.isFontBold
      , fontItalic = textObject.isFontItalic
      , fontUnderline = textObject.isFontUnderline
      , fontStrikeout = textObject.isFontStrikethrough
      , textObject.getFontColor
      , textObject.getTextAlign
      , textObject.getRaw match {
          case field: Field => field.getVerticalAlign
          case _ => "Top"
        }
      )
    cellstyle.copy(font = Some(newFont))
  }

}
