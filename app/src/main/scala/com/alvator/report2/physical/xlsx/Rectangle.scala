/*
 * Renders a logical rectangle by building a cell style from it and applying that format across its
 * spanned cells.
 */
package com.alvator.report2.physical.xlsx

import com.alvator.report2.logical.{model => l}

class Rectangle(rc: l.Rectangle)
  extends Element(rc.getLeft, rc.getTop, rc.getWidth, rc.getHeight) {

  override def render(gen: XLSXGenerator): Unit = {

    val cellStyle = createCellStyle(rc)
    renderAcrossSpans(gen, gen.getCellFormat(cellStyle))

  }

}
