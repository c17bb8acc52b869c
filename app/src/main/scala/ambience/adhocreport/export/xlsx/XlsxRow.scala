/*
 * Wraps a POI row and remembers the cell made last, so the setCellValue and setCellStyle calls act
 * on that cell. An addCell call must come before any setter, since currentCell starts as null.
 */
package ambience
package adhocreport.`export`.xlsx

import org.apache.poi.ss.usermodel
import org.apache.poi.xssf.usermodel.{XSSFCell, XSSFRow}

class XlsxRow(val row: XSSFRow) {
  private var currentCell: XSSFCell = null
  private var nextIdx: Int = 0

  /**
   * Gives -1 before any cell exists, otherwise the last index created; after addCell(3) it is 3.
   */
  def currentIdx: Int = nextIdx - 1

  def addCell(): XSSFCell = {
    // Appends right after the last index, so the first call on a new row makes cell 0.
    addCell(nextIdx)
    currentCell
  }

  def addCell(idx: Int): XSSFCell = {
    currentCell = row createCell idx
    nextIdx = idx + 1
    currentCell
  }

  def addCell(idx: Int, cellType: org.apache.poi.ss.usermodel.CellType): XSSFCell = {
    currentCell = row.createCell(idx, cellType)
    nextIdx = idx + 1
    currentCell
  }

  /**
   * RETURN_NULL_AND_BLANK gives null for an absent cell, so this checks for a cell without
   * creating one.
   */
  def hasCell(idx: Int): Boolean = Option(row.getCell(idx, usermodel.Row.MissingCellPolicy.RETURN_NULL_AND_BLANK)).isDefined

  def setCellValue(b: Boolean): Unit =
    currentCell.setCellValue(b)

  def setCellValue(d: Double): Unit =
    currentCell.setCellValue(d)

  def setCellValue(d: java.util.Date): Unit =
    currentCell.setCellValue(d)

  def setCellValue(s: String): Unit =
    currentCell.setCellValue(s)

  def setCellStyle(cs: org.apache.poi.ss.usermodel.CellStyle): Unit =
    currentCell.setCellStyle(cs)
}
