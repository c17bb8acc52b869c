/*
 * A case class gives a cell's position, its spans and its data, and can clip itself to a rectangle
 * given in row and column units.
 */
package com.alvator.cell

import java.awt.Rectangle

/**
 * CellId(row, column, rowSpan, colSpan, data)
 */
case class CellId (val row: Int, val col: Int,
                   val rowSpan: Int, val colSpan: Int,
                   val data: AnyRef) {

    /**
     * Each pass trims one side (left, top, right, then bottom) and then checks again. For example,
     * col 1, colSpan 4, row 0, rowSpan 2 in a rectangle with x 2, y 0, width 3 and height 1
     * becomes col 2, colSpan 3, and then rowSpan 1.
     */
    def constrainTo (rc: Rectangle): CellId = {
        if (col < rc.x) {
            val newCellId = new CellId(row, rc.x, rowSpan, colSpan - (rc.x - col), data)

            newCellId.constrainTo(rc)
        } else if (row < rc.y) {
            val newCellId = new CellId(rc.y, col, rowSpan - (rc.y - row), colSpan, data)

            newCellId.constrainTo(rc)
        } else if (col + colSpan > rc.x + rc.width) {
            val newCellId = new CellId(row, col, rowSpan, rc.x + rc.width - col, data)

            newCellId.constrainTo(rc)
        } else if (row + rowSpan > rc.y + rc.height) {
            // No further check is needed, because trimming the bottom leaves the other three sides
            // as they were.
            new CellId(row, col,
                       rc.y + rc.height - row, colSpan, data)
        } else {
            this
        }
    }
}
