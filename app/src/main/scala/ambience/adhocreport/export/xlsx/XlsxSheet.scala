/*
 * Wraps a POI sheet, creating its rows in order as they are asked for and keeping them for later
 * column sizing. The styles map is a shared, string-keyed cache of cell styles for callers to
 * fill.
 */
package ambience
package adhocreport.`export`.xlsx

import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.util.CellRangeAddress

import com.alvator.arch.LoggingHelper2

class XlsxSheet(val currentSheet: XSSFSheet) extends Object with LoggingHelper2 {
  val styles = new collection.mutable.HashMap[String, CellStyle]
  private val rows = new collection.mutable.ListBuffer[XlsxRow]

  def getRow(idx: Int): XlsxRow = {
    // Creates every missing row up to idx, so list position always equals sheet row index;
    // getRow(3) on an empty sheet creates rows 0 to 3.
    while (rows.size <= idx)
      rows += new XlsxRow(currentSheet createRow rows.size)
    rows(idx)
  }

  def mergeCells(rowFrom: Int, rowTo: Int, colFrom: Int, colTo: Int): Unit = {
    val region = new CellRangeAddress(rowFrom, rowTo, colFrom, colTo)
    currentSheet addMergedRegion region
    ()
  }

  def autoSize(): Unit = {
    // Each row's last cell index, or -1 for a row with no cells; the maximum is the widest column
    // used.
    val colWidths = rows map { _.currentIdx }
    if (!colWidths.isEmpty) {
      val max = colWidths.foldLeft(0)(Math.max)
      log info s"resizing 0..${max} columns with ${rows.length} rows"
      0.to(max) foreach { currentSheet autoSizeColumn(_, true) }
    }
    val width = currentSheet.getColumnWidth(0)
    // POI widths are in 1/256 of a character, so 300 is little more than one character.
    if (width < 300) {
      // first column too narrow: give it the width of the second one
      currentSheet.setColumnWidth(0, currentSheet.getColumnWidth(1))
    }
  }
}
