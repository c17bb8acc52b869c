/*
 * Turns the rows that BlockExtractor pulls from the page tree into workbook bytes. Rows are cut
 * into chunks of RowPerSheetLimit, and each chunk becomes its own sheet. Every row gets its row
 * styles first and then its cells. The cell results of a sheet are handled only after that sheet
 * is auto-sized.
 */
package ambience.adhocreport.`export`.xlsx.builder.block

import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder
import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder.{CellResult, RowContext}
import ambience.adhocreport.`export`.xlsx.builder.util.XlsxStyleBuilder
import ambience.adhocreport.`export`.xlsx.RowExtract.BaseRow
import ambience.adhocreport.`export`.xlsx.XlsxBuilder
import ambience.adhocreport.`export`.xlsx.XlsxBuilder.XlsxContext

class BlockBuilder(val xlsxCxt: XlsxContext) extends BaseBuilder {

  override protected val Extractor = new BlockExtractor(xlsxCxt)

  override val xlsxBuilder = new XlsxBuilder

  override def getReportBytes: Array[Byte] = {
    // grouped keeps the row order and leaves any remainder in the last chunk. For example, 2500
    // rows with a limit of 1000 give sheets of 1000, 1000 and 500 rows.
    val RowGroupedIdx = Extractor.sheetTable.rows.grouped(RowPerSheetLimit).zipWithIndex
    RowGroupedIdx.foreach { case (rows, sheetIdx) => buildSheet(rows, sheetIdx)}

    xlsxBuilder.getBytes
  }

  protected def buildSheet(rows: List[BaseRow], sheetIdx: Int): Unit = {
    // Sheet names count from 1 ("Sheet 1", "Sheet 2"…), while sheetIdx starts at 0.
    val sheet = xlsxBuilder.newSheet("Sheet " + (sheetIdx + 1))
    val cellCompletions = rows.zipWithIndex.flatMap {
      // rowIdx starts again at 0 on each sheet, so it is a position within the sheet and not
      // within the whole report.
      case (row, rowIdx) => buildRow(RowContext(sheet, row, rowIdx))
    }
    sheet.autoSize()
    handleCellSize(cellCompletions, sheet.currentSheet)
  }

  protected def buildRow(cxt: RowContext): List[CellResult] = {
    val xStyle = getXlsxStyleBuilder(cxt.row, xlsxCxt.exportCxt)
    setRowStyles(cxt.rowX, xStyle.RowStyleMap)
    fillCells(cxt, xStyle)
  }

  protected def fillCells(cxt: RowContext, xStyle: XlsxStyleBuilder): List[CellResult] =
    cxt.row.cellContents.zipWithIndex.map { case (cellContent, cellIdx) =>
      // Column index is the content's position in the row; each cell is styled before its content
      // is written.
      val cellX = cxt.rowX.addCell(cellIdx)
      xStyle.setCellStyle(cellX, cellIdx)
      setCellContent(cxt, cellContent, cellX, cellIdx)
    }

}
