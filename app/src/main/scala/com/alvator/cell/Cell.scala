/*
 * A grid cell holds its row span, column span and data, and singleton marker cells stand for empty
 * positions and for positions covered by a column or row span.
 */
package com.alvator.cell

class Cell (val rowSpan: Int, val colSpan: Int, val data: AnyRef) {
    // A span of zero or less throws IllegalArgumentException, so every cell covers at least one
    // grid position.
    require(rowSpan > 0)
    require(colSpan > 0)

    def isSpan = false
    def isColSpan = false
    def isRowSpan = false
    /**
     * Builds a new cell and keeps the data reference.
     */
    def withRowSpan (rs: Int) = new Cell(rs, colSpan, data)
    def withColSpan (cs: Int) = new Cell(rowSpan, cs, data)

    override def toString: String =
        if (data != null) data.toString else ""
}

object NullCell extends Cell(1, 1, null)
object SpanCell extends Cell(1, 1, null) {
    override def isSpan = true
    override def isColSpan = true;
}
object RowSpanCell extends Cell(1, 1, null) {
    override def isSpan = true
    override def isRowSpan = true;
}
