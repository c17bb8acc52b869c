/*
 * Converts report cell-style descriptions into Apache POI XSSF cell styles for an XLSX workbook
 * and caches each one per generator. A CellStyle case class gathers optional border, font,
 * background and format parts plus a lock flag. buildPOICellStyle creates one workbook style and
 * lets each part that is present write its settings into it. Because the cache is keyed by
 * case-class equality, equal descriptions share a single workbook style.
 */
package com.alvator.report2.physical.xlsx

import java.awt.Color
import java.awt.Color._

import scala.collection.mutable._

import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.usermodel._
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder._

import com.alvator.arch.LoggingHelper2
import com.alvator.ui.StandardColor._

class CellStyleManager (private[this] val gen: XLSXGenerator) {
  import CellStyleManager._

  /**
   * Keyed by value, so two separately built but equal CellStyle instances map to the same POI
   * style.
   */
  private val styles = new HashMap[CellStyle, XSSFCellStyle]

  /**
   * The first request for a description builds the style. Later equal requests return that same
   * object without creating another workbook style.
   */
  def getCellStyle (cs: CellStyle): XSSFCellStyle = styles.getOrElseUpdate (cs, cs.buildPOICellStyle (gen))
}

object CellStyleManager extends LoggingHelper2 {
  case class MyBorder (borderStyle: String, borderWidth: Int, borderColor: String, 
      left: Boolean = true, top: Boolean = true, right: Boolean = true, bottom: Boolean = true) {

    /**
     * The case-class toString lists every field, so equal borders give equal keys.
     */
    def getKey (): String = this.toString
    
    /**
     * Only the sides whose flag is true get a colour and a line style. The other sides keep the
     * style's defaults.
     */
    def setStyle (gen: XLSXGenerator, cellStyle: XSSFCellStyle): Unit = {
      import BorderSide._

      val style = getBorderStyle ()
      val color = getXSSFColor (lookup (borderColor, BLACK))
      if (bottom) { cellStyle.setBorderColor (BOTTOM, color); cellStyle.setBorderBottom (style) }
      if (left)   { cellStyle.setBorderColor (LEFT, color);   cellStyle.setBorderLeft (style) }
      if (right)  { cellStyle.setBorderColor (RIGHT, color);  cellStyle.setBorderRight (style) }
      if (top)    { cellStyle.setBorderColor (TOP, color);    cellStyle.setBorderTop (style) }
    }

    protected def getBorderStyle (): BorderStyle = {
      import BorderStyle._
      import com.alvator.graphics.{BorderStyle => BS}

      // Width is only used for solid borders. For example, 19 gives HAIR, 20 to 35 give THIN, 36
      // to 80 give MEDIUM, and 81 or more give THICK.
      BS.get (borderStyle) match {
        // solid borders pick the POI line weight from the border width
        case BS.SOLID =>
          if      (borderWidth < 20) HAIR
          else if (borderWidth <= 35) THIN
          else if (borderWidth <= 80) MEDIUM
          else THICK
        case BS.NONE => NONE
        case BS.DASHED => DASHED
        case BS.DOTTED => DOTTED
        case BS.DOUBLE => DOUBLE
        case BS.DOTDASH => DASH_DOT
        case BS.DOTDOTDASH => DASH_DOT_DOT
        // An unrecognised name is logged and treated as no border rather than failing the build.
        case _ => 
          log.warn ("Border style not supported: " + borderStyle)
          NONE
      }
    }
  }

  case class MyFont (
    fontName:      String, 
    fontSize:      Int, 
    fontBold:      Boolean, 
    fontItalic:    Boolean, 
    fontUnderline: Boolean, 
    fontStrikeout: Boolean, 
    fontColor:     String, 
    alignment:     String, 
    valignment:    String) {

    def getKey (): String = this.toString
    
    def setStyle (gen: XLSXGenerator, cellstyle: XSSFCellStyle): Unit = {
      val wfont = gen.getFontManager.getFont (
        fontName, fontSize, fontBold, fontItalic, fontStrikeout, fontColor, fontUnderline)
      cellstyle.setFont (wfont)
      // Text wrapping is switched on for every styled font.
      cellstyle.setWrapText (true)
      // An alignment other than the four listed leaves the horizontal alignment unset. The
      // vertical alignment, by contrast, falls back to TOP.
      if (alignment.equals ("Left"))         cellstyle.setAlignment (HorizontalAlignment.LEFT)
      else if (alignment.equals ("Center"))  cellstyle.setAlignment (HorizontalAlignment.CENTER)
      else if (alignment.equals ("Right"))   cellstyle.setAlignment (HorizontalAlignment.RIGHT)
      else if (alignment.equals ("Justify")) cellstyle.setAlignment (HorizontalAlignment.JUSTIFY)
      if (valignment == "Center")      cellstyle.setVerticalAlignment (VerticalAlignment.CENTER)
      else if (valignment == "Bottom") cellstyle.setVerticalAlignment (VerticalAlignment.BOTTOM)
      else                             cellstyle.setVerticalAlignment (VerticalAlignment.TOP)
    }
  }

  case class MyBackground (backgroundColor: String) {
    def setStyle (gen: XLSXGenerator, cellstyle: XSSFCellStyle): Unit = {
      val bg = lookup (backgroundColor, WHITE)
      // A colour that resolves to pure white adds no fill, which leaves the cell at the default
      // unfilled look.
      if (bg.getRGB != WhiteRGB) {
        cellstyle.setFillForegroundColor (getXSSFColor (bg))
        cellstyle.setFillPattern (FillPatternType.SOLID_FOREGROUND)
      }
    }
  }

  case class CellStyle (
      border:      Option[MyBorder], 
      font:        Option[MyFont], 
      background:  Option[MyBackground], 
      locked:      Boolean, 
      format:      Option[CellFormat]) {

    def buildPOICellStyle (gen: XLSXGenerator): XSSFCellStyle = {
      val cellStyle = gen.workbook.createCellStyle
      border.foreach (_.setStyle (gen, cellStyle))
      font.foreach (_.setStyle (gen, cellStyle))
      background.foreach (_.setStyle (gen, cellStyle))
      format.foreach (_.setStyle (gen, cellStyle))
      // A workbook-wide lock setting on the generator overrides an unlocked style.
      cellStyle.setLocked (locked || gen.isLockCells)
      cellStyle
    }
  }

  def getXSSFColor (awtColor: Color): XSSFColor = new XSSFColor (awtColor, IndexedColorMap)
  
  /**
   * A single colour map is shared by every colour that getXSSFColor creates.
   */
  val IndexedColorMap = new DefaultIndexedColorMap
  val WhiteRGB: Int = WHITE.getRGB 
}
