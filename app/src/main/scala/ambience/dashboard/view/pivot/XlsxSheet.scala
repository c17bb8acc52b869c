/*
 * Wraps a POI sheet, creating its rows on demand as XlsxRow wrappers and sizing columns from the
 * cells those wrappers added; styles is an exposed name-to-style map.
 */
package ambience.dashboard.view.pivot

import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFSheet

import scala.collection.mutable.{HashMap, ListBuffer}

class XlsxSheet(currentSheet: XSSFSheet) {
  val styles = new HashMap[String, CellStyle]()

  private val rows = new ListBuffer[XlsxRow]

  /**
   * Creates every missing row up to idx in order, so asking for row 3 on an empty sheet creates
   * rows 0 to 3 and list positions match sheet row numbers.
   */
  def getRow(idx: Int): XlsxRow = {
    while (rows.size <= idx) {
      rows += new XlsxRow(currentSheet.createRow(rows.size))
    }
    rows(idx)
  }
  def mergeCells(rowFrom: Int, rowTo: Int, colFrom: Int, colTo: Int): Unit = {
    val region = new CellRangeAddress(rowFrom, rowTo, colFrom, colTo)
    currentSheet.addMergedRegion(region)
    ()
  }
  def autoSize(): Unit = {
    // The widest row decides: rows whose last cells are at 2 and 5 autosize columns 0 to 5, and
    // starting the fold at 0 still sizes column 0 when no row has cells.
    val colWidths = rows.map(_.currentIdx)
    if (colWidths.nonEmpty) {
      val max = colWidths.foldLeft(0)(math.max)
      (0 to max).foreach(currentSheet.autoSizeColumn)
    }
    val width = currentSheet.getColumnWidth(0)
    // A first column narrower than 300 takes the width of column 1 instead.
    if (width < 300)
      currentSheet.setColumnWidth(0, currentSheet.getColumnWidth(1))
  }
}
