package com.alvator.report2.physical.sxlsx

/**
  * Represents an addressable cell-rectangle on an Excel spreadsheet
  */

class Rectangle(rc: com.alvator.report2.logical.model.Rectangle)
  extends Element(rc.getLeft, rc.getTop, rc.getWidth, rc.getHeight) {

    override def render(gen: SXLSXGenerator): Unit = {
    /**
     * The style comes from the logical rectangle and covers every spanned cell.
     */
    val cellStyle = createCellStyle(rc)
    renderAcrossSpans(gen, gen.getCellFormat(cellStyle))
  }

}
