/*
 * Keeps a grid with a fixed column count and rows that grow on demand. Each position holds
 * NullCell when empty, a Cell that owns data and its span size, or a SpanCell or RowSpanCell
 * marker for a position another cell covers. addRow and addCell fill the grid, and addCell rejects
 * any overlap. Markers name no owner, so getCellId finds it by walking left or up.
 */
package com.alvator.cell

import com.alvator.arch.LoggingHelper

import scala.collection.mutable.{ListBuffer, HashMap}

class CellStructure (val name: String, val columns: Int) extends LoggingHelper {
  require(columns >= 0)

  val rows = new ListBuffer[Row]()
  val properties = new HashMap[String, Any]()

  /**
   * Appends a new row and puts each data element in a 1x1 Cell at its index; columns past data's
   * length stay NullCell.
   */
  def addRow(data: Array[AnyRef]): Unit = {
    val row = emptyRow

    rows += row

    for(col <- 0 until data.length) {
      val cell = new Cell(1,1,data(col))
      row.update(col, cell)
    }
  }

  /**
   * With 4 columns, addCell(0, 1, 2, 2, d) pads rows to 2, sets (0,1) to the new Cell, (0,2) to
   * SpanCell, and (1,1) and (1,2) to RowSpanCell, then returns that Cell.
   */
  def addCell(row: Int, col: Int, rowSpan: Int , colSpan: Int, data: AnyRef) = {
    require(row >= 0)
    require(col >= 0)
    require(col < columns, "col=" + col + ">=" + columns)
    require(rowSpan > 0)
    require(colSpan > 0)
    require(col + colSpan <= columns, "col=" + col + " + colSpan=" + colSpan + " > " + columns)

    // Padding comes before any lookup, so the overlap checks below never index past the rows
    // buffer.
    while (row + rowSpan > rows.size) {
      rows += emptyRow
    }

    val cell = getCell(row,col)
    if (cell != NullCell) {
      val existingCell = getCell(row,col)
      info("row=" + row + ",col=" + col)
      info("currCell=" + existingCell.getClass.getName)
      info("currData=" + existingCell.data)
      info("newData=" + data)
      throw new RuntimeException(s"Cell col=$col, row=$row already used.")
    }

    // Every other position the span covers must also still be NullCell.
    for(y <- row until row+rowSpan; x <- col until col+colSpan) {
      if (getCell(y,x) != NullCell) {
        throw new RuntimeException(s"Cell col=$x, row=$y already used.")
      }
    }

    val cell1: Cell = new Cell(rowSpan, colSpan, data)

    rows(row)(col) = cell1

    for(c <- col+1 until col+colSpan) {
      rows(row)(c) = SpanCell
    }

    for(y <- row+1 until row+rowSpan) {
      for(x <- col until col + colSpan) {
        rows(y)(x) = RowSpanCell
      }
    }

    cell1
  }

  def emptyRow = {
    val array = new Array[Cell](columns)
    for(i <- 0 until columns) {
      array.update(i, NullCell)
    }
    new Row(array)
  }

  def getCell(row: Int, col: Int): Cell = rows(row)(col)

  // Span cells are followed back to the cell that owns them
  def getCellId(row: Int, col: Int): Option[CellId] = {

    val cell: Cell = rows(row)(col)

    if (cell == NullCell) {
      None
    } else if (cell.isColSpan) {
      getCellId(row, col - 1)
    } else if (cell.isRowSpan) {
      getCellId(row - 1, col)
    } else {
      Some(CellId(row, col, cell.rowSpan, cell.colSpan, cell.data))
    }
  }

  def cellIndexes : Seq[(Int, Int)] = {
    for (r <- 0 until rows.size; c <- 0 until columns) yield (r, c)
  }

  /**
   * Empty positions are skipped but span markers are kept, so a spanning cell appears here along
   * with its markers.
   */
  def cellsInRow(row: Int) : Seq[Cell] = {
    for (col <- 0 until columns; cell = getCell(row, col) if cell != NullCell)
      yield cell
  }

  def cellsInColumn(col: Int) : Seq[Cell] = {
    for (row <- 0 until rows.size; cell = getCell(row, col) if cell != NullCell)
      yield cell
  }

  def mkString(code : AnyRef => String) = {
    val sb = new StringBuilder
    for(r <- 0 until rows.size) {
      for(c <- 0 until columns) {
        val cell = getCell(r, c)
        // Each row becomes one line: '-' for empty, 'X' for span markers, and the caller's text
        // for owning cells.
        val x = if (cell == NullCell) "-" else if (cell.isSpan) "X" else code(cell.data)
        sb.append(x)
      }
      sb.append("\n")
    }
    sb.toString()
  }

  override def toString = {
    val sb = new StringBuilder
    for(r <- 0 until rows.size) {
      for(c <- 0 until columns) {
        val cell = getCell(r, c)
        val x = if (cell == NullCell) '-' else if (cell.isSpan) 'S' else 'X'
        sb.append(x)
      }
      sb.append("\n")
    }
    sb.toString()
  }
}
