/*
 * Models a row-major grid of table slots. A spanning cell occupies its top-left slot, every other
 * slot it covers becomes Hidden, and untouched slots stay Empty.
 */
package ambience.layout.etl

import ambience.layout.Cell

import scala.collection.mutable.ListBuffer

class TDGrid(colCount: Int, rowCount: Int) {
  val cells: ListBuffer[TDGrid.TDCell] = ListBuffer() ++ List.fill(rowCount * colCount)(TDGrid.Empty)

  def addCell(x: Int, y: Int, colSpan: Int, rowSpan: Int, cell: Cell): Unit = {
    val tl = TDGrid.TopLeft(x, y, colSpan, rowSpan, cell)

    for {
      ix <- 0 until colSpan
      iy <- 0 until rowSpan
    } {
      // A 2x2 span at (1,1) writes TopLeft to (1,1) and Hidden to (2,1), (1,2) and (2,2),
      // overwriting whatever those slots held.
      if (ix == 0 && iy == 0)
        set(x, y, tl)
      else
        set(x + ix, y + iy, TDGrid.Hidden)
    }
  }

  def set(x: Int, y: Int, cell: TDGrid.TDCell): Unit = {
    // Row-major index, e.g. in a 3-column grid (x=1, y=2) maps to 2*3+1 = 7.
    cells(y * colCount + x) = cell
  }

  def getRow(y: Int): List[TDGrid.TDCell] =
    cells.slice(y * colCount, (y + 1) * colCount).toList
}

object TDGrid {
  sealed trait TDCell
  case object Empty extends TDCell
  final case class TopLeft(x: Int, y: Int, colSpan: Int, rowSpan: Int, cell: Cell) extends TDCell
  case object Hidden extends TDCell
}
