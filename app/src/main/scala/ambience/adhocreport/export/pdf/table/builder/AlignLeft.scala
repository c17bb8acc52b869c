/*
 * Overrides build with the same per-row sequence as Block: page break check, row rectangle and
 * background, then cells drawn left to right up to limitColumn. It resets the running x and
 * advances tableHeight after each row.
 */
package ambience.adhocreport.`export`.pdf.table.builder

import ambience.adhocreport.`export`.pdf.Pdf.ZeroDim
import ambience.adhocreport.`export`.pdf.TableStructure._
import ambience.adhocreport.`export`.pdf.table.RowExtractor
import ambience.adhocreport.`export`.pdf.PdfBuilder

class AlignLeft(pdfBuilder: PdfBuilder) extends Block(pdfBuilder) {

  override def build(table: Table): Unit = {
    pdfBuilder.startClip()
    HFBuilder.buildText()
    table.rows.foreach { row =>
      val rex = new RowExtractor(pdfBuilder.expRequest.styleInfo, row)
      handleNewPage(rex)
      val rowRect = buildRowRect(rex)
      buildRowBackground(row, rex, rowRect)

      val tableWidth = pdfBuilder.bodyWidth - (pdfBuilder.MarginRight + pdfBuilder.MarginLeft)
      val limitColumn = limitColumnOpt getOrElse  (row.cells.length)
      val cells = row.cells.take(limitColumn)
      cells.zipWithIndex.foreach { case (cell, idx) =>
            buildCell(rex)(cell, idx)
      }
      // Reset before the next row so that its first cell starts again at x zero.
      existingCellWidth = ZeroDim
      tableHeight = rowRect.y
    }
  }
}
