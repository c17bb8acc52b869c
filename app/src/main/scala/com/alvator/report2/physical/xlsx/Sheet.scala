/*
 * Lays out one worksheet on snapped column and row grids shared by every element it holds. Each
 * element added is shifted by the current x/y cursor and bound to both grids. render then sizes
 * columns and rows from the gaps between grid boundaries, draws the elements in sorted order and
 * empties the list. All elements must therefore be added before render.
 */
package com.alvator.report2.physical.xlsx

import com.alvator.arch.LoggingHelper2
import com.alvator.report2.raw.{model => m}
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel._

class Sheet(gen: XLSXGenerator, title: String, ps: m.PageSetup) extends LoggingHelper2 {

  /**
   * Cursor offset that add applies to each new element; it is moved by the offset and set methods.
   */
  private var x = 0
  private var y = 0

  private val snapValue = gen.getSnapValue

  private val elements = scala.collection.mutable.ArrayBuffer[Element]()

  /**
   * Grid boundaries collected from the added elements; consecutive entries delimit one column or
   * row.
   */
  private val colPosition = new Position(snapValue)
  private val rowPosition = new Position(snapValue)

  val sheet: XSSFSheet = gen.workbook.createSheet(title)

  // With cell locking on, protection with a fixed password blocks edits to locked cells.
  if (gen.isLockCells) {
    sheet.protectSheet("this-is-to-prevent-users-editing-cells")
  }

  val printSetup: XSSFPrintSetup = sheet.getPrintSetup
  printSetup.setLandscape("Landscape".equals(ps.getOrientation))

  /**
   * Lazy, so the drawing patriarch is only created when first used.
   */
  lazy val drawing: XSSFDrawing = sheet.createDrawingPatriarch

  def getX(): Int = x
  def getY(): Int = y

  def offsetX(off: Int): Unit = {
    x = x + off
  }
  def offsetY(off: Int): Unit = {
    y = y + off
  }

  def setX(nx: Int): Unit = {
    x = nx
  }
  def setY(ny: Int): Unit = {
    y = ny
  }

  /**
   * Shifts the element by the cursor before registering it, so its coordinates are absolute on the
   * sheet.
   */
  def add(e: Element): Unit = {
    e.offset(x, y)
    e.setSheet(this, colPosition, rowPosition)
    elements += e
  }

  def getRowFromPosition(pos: Int): XSSFRow = {
    val rowIdx = rowPosition.getIndex(pos)
    getRow(rowIdx)
  }

  def getRow(rowIdx: Int): XSSFRow = {
    // getOrElse takes its argument by name, so a row is only created when none exists yet.
    Option(sheet.getRow(rowIdx)).getOrElse(sheet.createRow(rowIdx))
  }

  def getRowIdx(pos: Int) : Int = rowPosition.getIndex(pos)

  def getColumnIdx(pos: Int) : Int = colPosition.getIndex(pos)

  def render(): Unit = {

    val colCount = colPosition.getSize
    // n boundaries give n-1 columns; for example, boundaries 10 and 40 give a width of 30 times
    // gen.multiplier.
    for (columnIndex <- 0 until colCount - 1) {
      val diff = colPosition.get(columnIndex + 1) - colPosition.get(columnIndex)
      val width = diff * gen.multiplier
      sheet.setColumnWidth(columnIndex, width)
    }

    val rowCount = rowPosition.getSize
    for (rowIndex <- 0 until rowCount - 1) {
      // For example, a gap of 15 gives 300 twips.
      val height = rowPosition.get(rowIndex + 1) - rowPosition.get(rowIndex)
      // row height is given in twips (1/20 of a point)
      getRow(rowIndex).setHeight((height * 20).toShort)
    }

    val es = elements.sorted

    // The first failing element stops the rest; the error is logged and rethrown.
    try {
      es.foreach {
        e => {
          e.render(gen)
        }
      }
    } catch {
      case ex: Exception => {
        log.error("Error in render: " + ex, ex)
        throw ex
      }
    } finally {
      // Runs even on failure, so the elements are dropped either way.
      elements.clear()
    }
  }

  def getRowSpan(e: Element): Int = rowPosition.getSpan(e.top, e.bottom)

  def getColSpan(e: Element): Int = colPosition.getSpan(e.left, e.right)

  /**
   * Converts a top-left index and spans into an inclusive range: x=2 with xSpan=3 covers columns 2
   * to 4. POI exceptions are logged with both grids, and None is returned.
   */
  def mergeCells(x: Int, xSpan: Int, y: Int, ySpan: Int): Option[CellRangeAddress] = {
    try {
      val cra: CellRangeAddress = new CellRangeAddress(y, (y + ySpan) - 1, x, (x + xSpan) - 1)
      sheet.addMergedRegion(cra)
      Some(cra)
    } catch {
      case ex: IllegalArgumentException => {
        log.info(s"rowPosition: ${this.rowPosition}")
        log.info(s"colPosition: ${this.colPosition}")
        log.error(s"mergeCells($x,$xSpan,$y,$ySpan) $ex")
        None
      }
      case xs: IllegalStateException => {
        log.info(s"rowPosition: ${this.rowPosition}")
        log.info(s"colPosition: ${this.colPosition}")
        log.error(s"mergeCells($x,$xSpan,$y,$ySpan) $xs")
        None
      }
    }
  }

}
