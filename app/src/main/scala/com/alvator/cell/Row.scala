/*
 * Places data into a fixed-size array of cells. Each new cell covers colSpan columns: the Cell
 * sits at the start column and SpanCell fills the rest.
 */
package com.alvator.cell

import com.alvator.arch.LoggingHelper

class Row(val cells: Array[Cell]) extends LoggingHelper {
  var rowType: Option[String] = None
  var rowName: Option[String] = None
  var rowHeight: Option[Int] = None

  def apply(idx: Int): Cell = cells(idx)

  def update(idx: Int, cell: Cell): Unit = {
    cells.update(idx, cell)
  }

  /**
   * With 5 cells, col=3 and colSpan=2 passes the checks (3+2<=5), but colSpan=3 fails.
   */
  def addCell(col: Int, data: AnyRef, colSpan: Int = 1): Cell = {
    require(col >= 0, "col>=0")
    require(col < cells.size, "col<cells.size")
    require(colSpan > 0, "colSpan>0")
    require(col + colSpan <= cells.size, "col+colSpan<=cells.size")
    // Any column in the span that is not NullCell, including a SpanCell from an earlier span, logs
    // both values and throws before anything is written.
    for (x <- col until col + colSpan) if (cells(x) != NullCell) {
      val currData = cells(x).data
      info("currData=" + currData)
      info("newData=" + data)
      throw new RuntimeException("Cell col=" + x + " already used.")
    }
    val cell = new Cell(1, colSpan, data)
    cells(col) = cell
    // the remaining columns covered by the span are marked as taken
    for (x <- col + 1 until col + colSpan) cells(x) = SpanCell
    cell
  }

  override def toString(): String = cells.mkString(",")
}
