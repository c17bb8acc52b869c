/*
 * Caches workbook fonts so that each distinct combination of name, size, style flags, colour and
 * underline produces one XSSFFont. getFont builds a FontInfo key and creates the font through the
 * generator's workbook only on the first request, then returns the shared instance.
 */
package com.alvator.report2.physical.xlsx

import java.awt.Color
import scala.collection.mutable.HashMap

import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.usermodel._

import com.alvator.arch.LoggingHelper2
import com.alvator.ui._

object FontManager {
  /**
   * Cache key whose case-class equality makes requests with identical attributes hit the same
   * entry.
   */
  case class FontInfo(fontName : String, 
                      fontSize : Int, 
                      fontBold : Boolean, 
                      fontItalic : Boolean, 
                      fontStrikeout : Boolean, 
                      fontColor : String, 
                      fontUnderline : Boolean)
}

class FontManager(gen : XLSXGenerator) extends LoggingHelper2 {
  import com.alvator.report2.physical.xlsx.FontManager._
  
  private val fonts : HashMap[FontInfo, XSSFFont] = new HashMap
  
  def getFontCount() : Int = fonts.size
  
  def getFont(fontName : String, 
              fontSize : Int, 
              fontBold : Boolean, 
              fontItalic : Boolean, 
              fontStrikeout : Boolean, 
              color : String, 
              underline : Boolean) : XSSFFont = {
    val info = FontInfo(fontName, fontSize, fontBold, fontItalic, fontStrikeout, color, underline)
    // buildFont is a by-name argument, so a workbook font is created only when the key is absent.
    fonts.getOrElseUpdate(info, buildFont(info))
  }       
  
  private def buildFont(info : FontInfo) : XSSFFont = {
    val ret = gen.workbook.createFont()
    ret.setFontName(info.fontName)
    // fontSize is in twentieths of a point, so 240 becomes 12.0 and 250 keeps its fraction as
    // 12.5.
    ret.setFontHeight(info.fontSize / 20.0)
    ret.setItalic(info.fontItalic)
    ret.setBold(info.fontBold)
    ret.setStrikeout(info.fontStrikeout)
    ret.setColor(CellStyleManager.getXSSFColor(StandardColor.lookup(info.fontColor, Color.BLACK)))
    ret.setUnderline(if (info.fontUnderline) FontUnderline.SINGLE else FontUnderline.NONE)
    ret
  }
}
