/*
 * Places a pivot table's cells on a grid and draws them through a Presenter. apply first puts each
 * Cell into ROWS as a DTopLeft at its grid position, with DHidden markers for every other position
 * it spans. Rows shorter than the longest are padded with Irregular. Column widths are then
 * derived from cell text, and each DTopLeft is drawn as a box with aligned text. Errors are
 * printed and skipped, not thrown.
 */
package ambience.dashboard
package view.pivot
package table

import Pdf._
import scala.collection.mutable.ListBuffer
import TableStructure._

object TableDisplay {
  final case class DRow(cells: List[DCell])

  sealed trait DCell  {
    def x: Int
  }
  final case class DTopLeft(x: Int, y: Int, cell: Cell) extends DCell
  final case class DHidden(x: Int, by: DTopLeft) extends DCell
  case object Irregular extends DCell {
    def x = Int.MaxValue
  }

  val HPadding = Dim.pts(5)
  val VPadding = Dim.pts(3)

  def apply(t: Table, metrics: TextMetrics, presenter: Presenter): Unit = {
    val ROWS: ListBuffer[DRow] = scala.collection.mutable.ListBuffer()

    try {
      t.rows.zipWithIndex.foreach { case (row, rIdx) =>
        var xOffset = initialGap(ROWS, rIdx)
        row.cells.zipWithIndex.foreach { case (cell, cIdx) =>
          // Moves right past positions already claimed by a cell spanning down from an earlier
          // row, e.g. a DHidden at x=0 pushes this row's first cell to x=1.
          while (ROWS.lift(rIdx).exists(_.cells.exists(_.x == xOffset + cIdx))) xOffset += 1
          addCell(ROWS, xOffset + cIdx, rIdx, cell)
          // Skips the extra columns this cell covers: a colSpan 3 cell at x=0 puts the next cell
          // at x=3.
          xOffset += (cell.colSpan - 1)
        }
      }
    } catch {
      case ex: Exception =>
        println(s"Error while adding cells: $ex")
    }

    // Every covered grid position is one DCell, so the longest row's cell count is the column
    // count.
    val totalColumns = ROWS.foldLeft(0) { case (total, row) => math.max(total, row.cells.size) }
    if (ROWS.exists(_.cells.size != totalColumns)) {
      println("Irregular table")
      val rows2 = ROWS.map { row =>
        if (row.cells.size < totalColumns) {
          pad(row, totalColumns)
        } else row
      }
      ROWS.clear()
      ROWS ++= rows2
    }

    val colWidths =
      for (colIdx <- 0 until totalColumns) yield {
        val widths = for (row <- ROWS) yield {
          try {
            row.cells(colIdx) match {
              // Only single-column cells size a column; spanning cells, DHidden and Irregular add
              // 0.
              case DTopLeft(x, y, cell) if cell.colSpan == 1 =>
                  ((2.0f * HPadding.pts) + metrics.width(cell.text).pts)
              case _ =>
                0f
            }
          } catch {
            case ex: Exception =>
              println(s"Error building widths: $ex")
              0f
          }
        }
        widths.foldLeft(0f) { case (biggest, width) => math.max(biggest, width) }
      }

    val rowHeight = metrics.lineHeight.pts + 2 * (VPadding.pts)

    // Prefix sums with a leading 0: widths [10, 20] give offsets [0, 10, 30].
    val colOffsets = colWidths.foldLeft(List[Float](0f)) { case (list, w) =>
      val last = list.headOption.getOrElse(0f)
      (last + w) :: list
    }.reverse

    val totalWidth = Dim.pts(colWidths.sum + 1)
    val totalHeight = Dim.pts(rowHeight * ROWS.size)
    presenter.setSize(totalWidth, totalHeight)
    ROWS.zipWithIndex.foreach { case (row, rowIdx) =>
      row.cells.zipWithIndex.foreach { case (c, colIdx) =>
        c match {
          case DTopLeft(_, _, cell) =>
            try {
              val x = Dim.pts(colOffsets(colIdx))
              val y = Dim.pts(rowHeight * (rowIdx))

              // A spanning cell's width is the sum of its columns' widths; lift drops columns past
              // the last one.
              val width = Dim.pts((colIdx until (colIdx + cell.colSpan)).flatMap(colWidths.lift).sum)
              val height = Dim.pts(rowHeight * cell.rowSpan)

              if (isFilled(cell)) presenter.fillBox(x, y, width, height) else presenter.box(x, y, width, height)

              if (cell.text.nonEmpty) {
                // correct position as necessary for alignment
                val textX =
                  if (isRightAligned(cell)) (x + width - metrics.width(cell.text) - HPadding)
                  else if (isCenterAligned(cell)) x + Dim.pts((width.pts - metrics.width(cell.text).pts) / 2)
                  else x + HPadding

                // Text is placed one line height below the box top.
                presenter.set(textX, y + metrics.lineHeight, cell.text)
              }
            } catch {
              case ex: Exception =>
                println(s"Error $ex in rowIdx $rowIdx colIdx $colIdx")
            }
          case _ =>
        }
      }
    }
  }

  // index of the first column in the row not yet occupied by a spanning cell
  def initialGap(rows: ListBuffer[DRow], rowIdx: Int): Int = rows.lift(rowIdx) match {
    case None =>
      0
    case Some(row) =>
      // Cells are kept sorted by x, so the first index whose x differs from it is the first free
      // column: xs [0, 1, 3] give 2, and no gap gives the row size.
      val idx = row.cells.zipWithIndex.indexWhere {
        case (cell, idx) =>
          cell.x != idx
      }
      if (idx < 0) row.cells.size else idx
  }

  def isFilled(cell: Cell) = cell.classes.contains("elx-cube-ch") || cell.classes.contains("elx-cube-rh")
  def isRightAligned(cell: Cell) = cell.classes.contains("cell-right")
  def isCenterAligned(cell: Cell) = isFilled(cell)

  def addCell(rows: ListBuffer[DRow], x: Int, y: Int, cell: Cell): Unit = {
    // Appends empty rows so every row the cell spans exists before update.
    while (rows.length < (y + cell.rowSpan)) rows += DRow(Nil)

    val tl = DTopLeft(x, y, cell)
    // In the top row, the DTopLeft holds x itself, so spacers cover only x+1 up to x+colSpan-1.
    val spacers = ((x + 1) until (x + cell.colSpan)).map(i => DHidden(i, tl)).toList

    rows.update(y, insertCells(rows(y), tl :: spacers))

    // In lower rows the whole span, x included, is hidden.
    lazy val spacers2: List[DCell] = (x until (x + cell.colSpan)).map(i => DHidden(i, tl)).toList
    for (i <- 1 until cell.rowSpan) {
      rows.update(y+i, insertCells(rows(y+i), spacers2))
    }
  }

  def insertCells(row: DRow, cells: List[DCell]): DRow = {
    // Sorting by x keeps list index in step with column, which initialGap and apply rely on.
    DRow((row.cells ::: cells).sortBy(_.x))
  }

  def pad(row: DRow, cols: Int): DRow = {
    val diff = cols - row.cells.size
    // Irregular's x is Int.MaxValue, so it sorts after any real cell.
    DRow(row.cells ++ Array.fill[DCell](diff)(Irregular))
  }

}
