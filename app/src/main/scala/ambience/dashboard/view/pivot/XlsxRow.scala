/*
 * Wraps a POI row with a cursor: each addCell creates a cell, makes it current and moves the next
 * index just past it. The value and style setters then act on that current cell, so a cell must be
 * added before they are called.
 */
package ambience.dashboard.view.pivot

import java.util.Date

import org.apache.poi.ss.usermodel.{CellStyle, CellType, Row}
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFRow}

class XlsxRow(row: XSSFRow) {
  private var currentCell: XSSFCell = _
  /**
   * Starts at 0 from the default initializer, so the first argument-less addCell writes column 0
   * and currentIdx is -1 until a cell is added.
   */
  private var nextIdx: Int = _

  def currentIdx: Int = nextIdx - 1

  /**
   * Creates the cell right after the last one added, e.g. after addCell(3) this creates column 4.
   */
  def addCell(): XSSFCell = {
    addCell(nextIdx)
    currentCell
  }
  def addCell(idx: Int): XSSFCell = {
    currentCell = row.createCell(idx)
    nextIdx = idx + 1
    currentCell
  }
  def addCell(idx: Int, cellType: CellType): XSSFCell = {
    currentCell = row.createCell(idx, cellType)
    nextIdx = idx + 1
    currentCell
  }
  def hasCell(idx: Int): Boolean =
    // True for any created cell, blank ones included, since this policy returns null only for
    // absent cells.
    Option(row.getCell(idx, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK)).isDefined

  def setCellValue(b: Boolean): Unit = currentCell.setCellValue(b)

  def setCellValue(d: Double): Unit = currentCell.setCellValue(d)

  def setCellValue(d: Date): Unit = currentCell.setCellValue(d)

  def setCellValue(s: String): Unit = currentCell.setCellValue(s)

  def setCellStyle(cs: CellStyle): Unit = currentCell.setCellStyle(cs)

}
