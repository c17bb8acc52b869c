/*
 * Lays out positioned elements on one streaming POI sheet and then writes them out. A cursor (x,
 * y) is added to each element's coordinates when it is added, and each element gets the sheet's
 * column and row Position tables, both built with the generator's snap value. Elements use the
 * index, span and merge helpers to turn coordinates into cell indices. render() reads the
 * boundaries held in those tables at that moment to set column widths and row heights. It then
 * renders the collected elements in sorted order and empties the list.
 */
package com.alvator.report2.physical.sxlsx

import scala.collection.mutable.ArrayBuffer

import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.streaming.SXSSFDrawing
import org.apache.poi.xssf.streaming.SXSSFRow
import org.apache.poi.xssf.streaming.SXSSFSheet

import com.alvator.arch.LoggingHelper2
import com.alvator.report2.raw.model.PageSetup

class Sheet(gen: SXLSXGenerator, title: String, ps: PageSetup) extends LoggingHelper2 {

  private var x = 0
  private var y = 0

  private val snapValue = gen.getSnapValue()
  private val elements = new ArrayBuffer[Element]
  private val colPosition = new Position(snapValue)
  private val rowPosition = new Position(snapValue)

  /**
   * Lazy, so the patriarch is created only on first use; a plain val here would read sheet before
   * it is set, because sheet is declared below.
   */
  lazy val drawing: SXSSFDrawing = sheet.createDrawingPatriarch()

  val sheet: SXSSFSheet = {
    val sheet = gen.workbook.createSheet(title)
    if (gen.isLockCells) {
      sheet.protectSheet("this-is-to-prevent-users-editing-cells")
    }
    sheet
  }
  val printSetup = {
    val printSetup = sheet.getPrintSetup
    // Landscape only on an exact, case-sensitive "Landscape"; any other value, including null,
    // leaves portrait.
    printSetup.setLandscape("Landscape".equals(ps.getOrientation))
    printSetup
  }

  def getX = x
  def getY = y

  def offsetX(off: Int): Unit = { x += off }
  def offsetY(off: Int): Unit = { y += off }

  def setX(nx: Int): Unit = { x = nx }
  def setY(ny: Int): Unit = { y = ny }

  def add(e: Element): Unit = {
    // Shifts the element by the current cursor first, so its stored coordinates are absolute on
    // the sheet.
    e.offset(x, y)
    e.setSheet(this, colPosition, rowPosition)
    elements += e
  }

  def getRowFromPosition(pos: Int): SXSSFRow = {
    val rowIdx = rowPosition.getIndex(pos)
    getRow(rowIdx)
  }

  def getRow(rowIdx: Int): SXSSFRow = {
    // POI returns null for a missing row; getOrElse evaluates createRow only in that case, so an
    // existing row is never replaced.
    Option(sheet.getRow(rowIdx)).getOrElse(sheet.createRow(rowIdx))
  }

  def getRowIdx(pos: Int): Int = {
    rowPosition.getIndex(pos)
  }

  def getColumnIdx(pos: Int): Int = {
    colPosition.getIndex(pos)
  }

  def render(): Unit = {
    val colCount = colPosition.getSize
    // n boundaries give n-1 columns, e.g. boundaries 0, 10, 30 give widths 10 and 20 times the
    // multiplier; with fewer than two boundaries nothing is set.
    for (columnIndex <- 0 until colCount - 1) {
      val diff = colPosition.get(columnIndex + 1) - colPosition.get(columnIndex)
      val width = diff * gen.multiplier
      sheet.setColumnWidth(columnIndex, width)
    }

    val rowCount = rowPosition.getSize
    for (rowIndex <- 0 until rowCount - 1) {
      val height = rowPosition.get(rowIndex + 1) - rowPosition.get(rowIndex)
      // POI row height is in twentieths of a point, so a gap of 15 becomes 300.
      getRow(rowIndex).setHeight((height * 20).toShort)
    }
    try {
      // An exception stops the remaining elements and is logged and rethrown; the list is cleared
      // either way.
      elements.sorted.foreach { _.render(gen) }
    } catch {
      case ex: Exception =>
        log.error(s"Error in render: $ex", ex)
        throw ex
    } finally {
      elements.clear()
    }
  }

  def getRowSpan(e: Element): Int = {
    rowPosition.getSpan(e.top, e.bottom)
  }

  def getColSpan(e: Element): Int = {
    colPosition.getSpan(e.left, e.right)
  }

  def mergeCells(x: Int, xSpan: Int, y: Int, ySpan: Int): Option[CellRangeAddress] = {
    try {
      // Spans are cell counts, so x=2, xSpan=3, y=5, ySpan=1 covers row 5 and columns 2 to 4.
      val cra = new CellRangeAddress(y, y + ySpan - 1, x, x + xSpan - 1)
      sheet.addMergedRegion(cra)
      Some(cra)
    }
    catch {
      // A rejected region is logged with both position tables and yields None, so rendering goes
      // on.
      case ex: IllegalArgumentException =>
        log.info(s"rowPosition: $rowPosition")
        log.info(s"colPosition: $colPosition")
        log.error(s"mergeCells($x,$xSpan,$y,$ySpan) $ex")
        None
    }
  }
  
}
