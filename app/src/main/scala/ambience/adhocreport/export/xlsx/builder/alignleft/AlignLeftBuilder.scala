/*
 * Turns the rows read by AlignLeftExtractor into xlsx bytes, putting at most RowPerSheetLimit rows
 * on each sheet. getReportBytes calls buildSheet for each chunk of rows, and buildSheet calls
 * buildRow for each row. buildRow styles the row, fills its cells, then merges spanning cells.
 * Cell results from a whole sheet are passed to handleCellSize. All sheets go into the one shared
 * xlsxBuilder, whose bytes are read only after every sheet is built.
 */
package ambience.adhocreport.`export`.xlsx.builder.alignleft

import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder
import ambience.adhocreport.`export`.xlsx.builder.util.XlsxStyleBuilder
import ambience.adhocreport.`export`.xlsx.RowExtract._
import ambience.adhocreport.`export`.xlsx.XlsxBuilder
import ambience.adhocreport.`export`.xlsx.XlsxBuilder._
import ambience.adhocreport.`export`.xlsx.builder.BaseBuilder.{CellResult, RowContext}

/** Build Xlsx to align data to left. It starts with grouping
  * followed by all other fields
  */
class AlignLeftBuilder(override val xlsxCxt: XlsxContext) extends BaseBuilder {
  override protected lazy val Extractor = new AlignLeftExtractor(xlsxCxt)
  val xlsxBuilder = new XlsxBuilder

  override def getReportBytes: Array[Byte] = {
    // Chunks keep source order: if the limit were 1000, 2500 rows would give sheets "Sheet 1" to
    // "Sheet 3" holding 1000, 1000 and 500 rows.
    val rowGroups = Extractor.sheetTable.rows.grouped(RowPerSheetLimit).zipWithIndex
    rowGroups.foreach {
      case (rows, sheetIdx) => buildSheet(rows, sheetIdx)
    }
    xlsxBuilder.getBytes
  }

  protected def buildSheet(rows: List[BaseRow], sheetIdx: Int): Unit = {
    val sheet = xlsxBuilder.newSheet("Sheet " + (sheetIdx + 1))
    val cellCompletions = rows.zipWithIndex.flatMap {
      case (row, rowIdx) => buildRow(RowContext(sheet, row,rowIdx))
    }
    // Cell results are handled only after autoSize, once every row of the sheet exists.
    sheet.autoSize()
    handleCellSize(cellCompletions, sheet.currentSheet)
  }

  protected def buildRow(cxt: RowContext): List[CellResult] = {
    val xStyle = getXlsxStyleBuilder(cxt.row, xlsxCxt.exportCxt)
    setRowStyles(cxt.rowX, xStyle.RowStyleMap)
    val cellsResult = fillCells(cxt, xStyle)
    handleMergeCells(cxt)
    cellsResult
  }

  private def handleMergeCells(cxt: RowContext): Unit =
    cxt.row.cellContents.collect {
      case cellContent: CellContentSpan => cellContent
    }.foreach { cellContent =>
      import cxt._
      // Each spanning cell merges its own row from column 0 through column span. Span is colspan
      // minus one, so colspan 3 covers columns 0 to 2, whatever the cell's own position.
      sheetX.mergeCells(rowIdx, rowIdx,0,cellContent.span)
    }

  protected def fillCells(cxt: RowContext, xStyle: XlsxStyleBuilder): List[CellResult] =
    cxt.row.cellContents.zipWithIndex.map {
      case (cellContent,cellIdx) =>
        // The column is the content's position in the list, so cells are laid out left to right
        // from column 0.
        val cellX = cxt.rowX.addCell(cellIdx)
        xStyle.setCellStyle(cellX, cellIdx)
        setCellContent(cxt, cellContent, cellX, cellIdx)
    }
}
