/*
 * A rectangle placed on a sheet, ordered by top and then left. setSheet adds its horizontal and
 * vertical edges to the column and row Position builders, so the grid contains a line at each
 * edge. setSheet must run before renderAcrossSpans, which reads row and column indices and spans
 * from that sheet. createCellStyle turns a Rectangle's border, background and style name into a
 * CellStyle.
 */
package com.alvator.report2.physical.sxlsx

import com.alvator.report2.logical.model.Rectangle
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFCellStyle

import CellStyleManager._

class Element(var left : Int, var top : Int, var width : Int, var height : Int)  extends Comparable[Element] {
  protected var sheet : Sheet = null
  var cellRange  : Option[CellRangeAddress]= None
  
  def offset(x : Int, y : Int) : Unit = {
    left += x
    top += y
  }
  
  def setSheet(sheet : Sheet, colPosition : Position, rowPosition : Position) : Unit = {
    this.sheet = sheet
    colPosition.addRange(left, left + width)
    rowPosition.addRange(top, top + height)        
  }
  
  def compareTo(rhs : Element) : Int = {
    if (top < rhs.top) -1
    else if (top > rhs.top) 1
    else if (left < rhs.left) -1
    else if (left > rhs.left) 1
    else 0
  }
  
  def right = left + width
  def bottom = top + height  
  def render(gen : SXLSXGenerator): Unit  = {
  }
  protected  def renderAcrossSpans(gen : SXLSXGenerator, style : XSSFCellStyle) = {

    val rowSpan = sheet.getRowSpan(this)
    val colSpan = sheet.getColSpan(this)
    val rowNo = sheet.getRowIdx(top)
    val colNo = sheet.getColumnIdx(left)

    val row = sheet.getRowFromPosition(top)

    val mainCell = row.createCell(colNo)
    mainCell.setCellStyle(style)

    // When the element covers more than one cell, each covered cell except the main one is created
    // with the same style. The cells are then merged, so the whole area keeps the style.
    if (rowSpan > 1 || colSpan > 1) {
      for (r <- rowNo until rowNo + rowSpan) {
        val myrow = sheet.getRow(r)
        for (c <- colNo until colNo + colSpan)
          if (r > rowNo || c > colNo) myrow.createCell(c).setCellStyle(style)
      }
      sheet.mergeCells(colNo, colSpan, rowNo, rowSpan)
    }
    mainCell
  } 
  protected def createCellStyle(rc: Rectangle): CellStyle = {
    // A null border style or "Transparent" means no border.
    val optBorder = if (rc.getBorderStyle == null || rc.getBorderStyle == "Transparent") None
    else
      Some(
        MyBorder(
          rc.getBorderStyle,
          rc.getBorderWidth,
          rc.getBorderColor,
          rc.isBorderLeft,
          rc.isBorderTop,
          rc.isBorderRight,
          rc.isBorderBottom
        )
      )

    val optBackground = Option(rc.getBackgroundColor).map(MyBackground(_))
    val styleName = rc.getRaw.getStyleName
    // The cell is locked only when the style name is exactly "locked".
    val locked = styleName == "locked"
    CellStyle(
      optBorder,
      None,
      optBackground,
      locked
    )
  }  
}
