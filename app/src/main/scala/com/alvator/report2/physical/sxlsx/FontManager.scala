/*
 * Caches workbook fonts keyed by their full set of attributes, so identical requests share one
 * Font from gen.workbook. getFont builds a FontInfo key and calls buildFont only when that key is
 * new. Font colour comes from StandardColor.lookup, with black as the default. XSSF fonts take the
 * colour object, and other fonts take its index.
 */
package com.alvator.report2.physical.sxlsx

import java.awt.Color
import scala.collection.mutable.HashMap
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.xssf.usermodel.XSSFFont
import com.alvator.ui.StandardColor
import com.alvator.arch.LoggingHelper2
import CellStyleManager._

object FontManager {
  case class FontInfo(
    fontName: String,
    fontSize: Int,
    fontBold: Boolean,
    fontItalic: Boolean,
    fontStrikeout: Boolean,
    fontColor: String,
    fontUnderline: Boolean
  )

}

class FontManager(gen: SXLSXGenerator) extends LoggingHelper2 {

  import FontManager._
  private val fonts = HashMap[FontInfo, Font]()
  def getFontCount() = fonts.size

  def getFont(
    fontName: String,
    fontSize: Int,
    fontBold: Boolean,
    fontItalic: Boolean,
    fontStrikeout: Boolean,
    color: String,
    underline: Boolean
  ) = {
    val info =
      FontInfo(fontName, fontSize, fontBold, fontItalic, fontStrikeout, color, underline)

    // getOrElseUpdate evaluates buildFont only when the key is missing, so a repeated request
    // creates no extra workbook font.
    fonts.getOrElseUpdate(info, buildFont(info))
  }

  private def buildFont(info: FontInfo) = {
    val font = gen.workbook.createFont()
    font.setFontName(info.fontName)
    // setFontHeight takes twentieths of a point, so a fontSize of 200 gives 10 points.
    font.setFontHeight(info.fontSize.toShort)
    font.setItalic(info.fontItalic)
    font.setBold(info.fontBold)
    font.setStrikeout(info.fontStrikeout)

    font match {
      case xfont: XSSFFont =>
        xfont.setColor(
          getXSSFColor(
            StandardColor.lookup(info.fontColor, Color.BLACK)
          )
        )

      case _ =>
        font.setColor(
          getXSSFColor(
            StandardColor.lookup(info.fontColor, Color.BLACK)

          ).getIndex()
        )

    }

    font.setUnderline(if (info.fontUnderline) Font.U_SINGLE else Font.U_NONE)

    font
  }
}
