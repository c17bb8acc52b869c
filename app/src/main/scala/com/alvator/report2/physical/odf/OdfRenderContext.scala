/*
 * Lays out positioned report elements on a grid and writes them as an ODF spreadsheet.
 * createEmptySheet must be called first: it stores the column and row position tables and starts a
 * fresh cell structure. addCell fills that structure by turning each element's edges into grid
 * indices and spans. saveSheet builds a Sheet on the shared document, sizing columns and rows from
 * the gaps between positions, and close zips the document to the stream.
 */
package com.alvator.report2.physical.odf

import java.io.OutputStream

import com.alvator.odf.spreadsheet.{Cell => OdfCell, _}
import com.alvator.odf.ZipWriter
import com.alvator.arch.LoggingHelper
import com.alvator.cell.{CellStructure, NullCell, RowSpanCell, SpanCell}
import com.alvator.report2.raw.model.PageSetup
import com.alvator.report2.RenderContext
import com.alvator.report2.logical.model.LogicalReport

class OdfRenderContext(gen: OdfGenerator, logical: LogicalReport, os: OutputStream) extends RenderContext(null) with LoggingHelper {

  val doc = new com.alvator.odf.spreadsheet.SpreadsheetDocument

  private var colPositions: Positions = null
  private var rowPositions: Positions = null
  private var cellStructure: CellStructure = null

  def createEmptySheet(title: String, ps: PageSetup, colPos: Positions, rowPos: Positions): Unit = {
    debug(s"sheet $title size ${colPos.getSize}x${rowPos.getSize}")
    colPositions = colPos
    rowPositions = rowPos
    cellStructure = new CellStructure(title, colPositions.getSize)
  }

  /**
   * Spans are index differences: an element whose top maps to row 2 and bottom to row 5 starts at
   * row 2 and spans 3 rows. A placement the structure rejects is logged and that cell is dropped.
   */
  def addCell(e: OdfElement) : Unit = {
    val rowFrom = rowPositions.getIndex(e.top)
    val rowTo = rowPositions.getIndex(e.bottom)
    val rowSpan = rowTo - rowFrom

    val colFrom = colPositions.getIndex(e.left)
    val colTo = colPositions.getIndex(e.right)
    val colSpan = colTo - colFrom

    try {
      cellStructure.addCell(rowFrom, colFrom, rowSpan, colSpan, e)
    } catch { 
      case e: Exception => warn(s"Error adding cell ${colFrom},${rowFrom},${colSpan},${rowSpan}: ${e}")
    }
    
  }

  def getRow(pos: Int) = rowPositions.getIndex(pos)
  def getColumn(pos: Int) = colPositions.getIndex(pos)

  def close(): Unit = ZipWriter.write(doc, os)

  def saveSheet(): Unit = {

    val sheet = new Sheet(doc, cellStructure.name)

    val colCount = colPositions.getSize
    if (colCount > 0) {
      // n positions give n−1 columns: positions 0, 10, 30 give widths 200 and 400, each gap scaled
      // by 20.
      for (col <- 0 to colCount - 2) {  // Note that last position is not a column start (neither a row one)
        val diff = colPositions.get(col + 1) - colPositions.get(col)
        sheet.addColumn(diff * 20)
      }
    }

    for (r <- 0 until cellStructure.rows.size) {

      // Reads position r+1, so there must be one more row position than the structure has rows.
      val rowHeight = rowPositions.get(r+1) - rowPositions.get(r)

      val row = sheet.addRow(Some(rowHeight * 20))
      for (c <- 0 until cellStructure.columns) {

        val cell = cellStructure.getCell(r, c)
        val oc = cell match {
          case NullCell => EmptyCell
          // Cells covered by another cell's span become spacers, so each row still gets one entry
          // per column.
          case SpanCell => SpacerCell
          case RowSpanCell => SpacerCell
          case c: com.alvator.cell.Cell => {

            val odfCell = buildCell(sheet, c.data.asInstanceOf[OdfElement])

            if (c.rowSpan > 1 || c.colSpan > 1)
              SpanWrapper(c.rowSpan, c.colSpan, odfCell)
            else
              odfCell
          }
        }
        row.cells += oc
      }
    }
  }

  

  def substitute(s: String) = gen.substitute(s)

  def buildCell(sheet: Sheet, e: OdfElement): OdfCell = e.render(sheet, this).getOrElse(EmptyCell)

  override def dispose(): Unit = super.dispose()
}
