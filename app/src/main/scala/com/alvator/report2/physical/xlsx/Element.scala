/*
 * Element is a rectangle, in layout units, placed on the XLSX sheet grid. setSheet stores the
 * sheet and registers the element's edges with the column and row Positions. renderAcrossSpans
 * relies on that stored sheet to turn coordinates into cell indices and spans, so setSheet must
 * run first. compareTo orders elements by top, then left, so sorting them gives row-major order.
 * Subclasses override render and use the helpers to create and merge spanned cells and to build a
 * CellStyle from a Rectangle.
 */
package com.alvator.report2.physical.xlsx

import java.util.Locale

import com.alvator.report2.logical.model.Rectangle
import com.alvator.report2.physical.xlsx.CellStyleManager.{CellStyle, MyBackground, MyBorder}
import com.alvator.report2.raw.model.Field
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFCellStyle}

class Element(var left: Int, var top: Int, var width: Int, var height: Int) extends Comparable[Element]{

  protected var sheet: Sheet = null
  var cellRange: Option[CellRangeAddress] = None

  def offset(x: Int, y: Int): Unit = {
    this.left += x
    this.top += y
  }

  def setSheet(sheet: Sheet, colPosition: Position, rowPosition: Position): Unit = {
    this.sheet = sheet
    // The right and bottom edges go in as well as the left and top, so each edge can become a
    // column or row boundary.
    colPosition.addRange(left, left + width)
    rowPosition.addRange(top, top + height)
  }

  /**
   * Elements at (top 10, left 5) and (top 10, left 8) compare as -1, because equal tops fall
   * through to left.
   */
  def compareTo(rhs: Element): Int = {
    if (top < rhs.top) return -1
    if (top > rhs.top) return 1
    if (left < rhs.left) return -1
    if (left > rhs.left) return 1
    return 0
  }

  def right: Int = left + width
  def bottom: Int = top + height

  def render(gen: XLSXGenerator): Unit = {}

  /**
   * Returns the top-left cell, which is the one the caller fills. The other covered cells get only
   * the style, so borders and backgrounds show across the whole merged area.
   */
  protected def renderAcrossSpans(gen: XLSXGenerator, style: XSSFCellStyle): XSSFCell = {
    val rowSpan = sheet.getRowSpan(this)
    val colSpan = sheet.getColSpan(this)
    val rowNo = sheet.getRowIdx(top)
    val colNo = sheet.getColumnIdx(left)
    val row = sheet.getRowFromPosition(top)
    val mainCell = row.createCell(colNo)
    mainCell.setCellStyle(style)
    // create a cell in each row and column so that "rectangle" exists in each possible spanned cell
    if (rowSpan > 1 || colSpan > 1) {
      for (r <- rowNo until rowNo + rowSpan) {
        val myrow = sheet.getRow(r)
        for (c <- colNo until colNo + colSpan) {
          // r and c never fall below rowNo and colNo, so this skips only the main cell; a 2×2 span
          // adds three cells.
          if (!(r <= rowNo && c <= colNo)) {
            val cell = myrow.createCell(c)
            cell.setCellStyle(style)
          }
        }
      }
      sheet.mergeCells(colNo, colSpan, rowNo, rowSpan)
    }
    mainCell
  }

  protected def createCellStyle(rc: Rectangle): CellStyle = {
    val optBorder = rc.getBorderStyle match {
      // A null border style doesn't match the String type pattern, so it gives no border, the same
      // as "Transparent".
      case style: String if style != "Transparent" =>
        Some(MyBorder(rc.getBorderStyle, rc.getBorderWidth, rc.getBorderColor,
          rc.isBorderLeft, rc.isBorderTop, rc.isBorderRight, rc.isBorderBottom))
      case _ => None
    }
    val backgroundColor = Option(rc.getBackgroundColor)
    val optBackground = backgroundColor map { bg => MyBackground(bg) }
    val styleName = rc.getRaw.getStyleName
    // A cell is locked only when the raw style name is exactly "locked".
    val locked = styleName == "locked"
    val format = rc.getRaw match {
      case f: Field => setupNumberFormat(f)
      case _ => None
    }
    CellStyle(optBorder, None, optBackground, locked, format)
  }

  protected def setupNumberFormat(f: Field): Option[CellFormat] = {
      // Patterns use the JVM default locale for every field.
      val locale = Locale.getDefault()
      Option(f.getFormat).flatMap { format => CellFormat.getPattern(locale, format) }
      .map { pattern => CellFormat(pattern) }
  }
}
