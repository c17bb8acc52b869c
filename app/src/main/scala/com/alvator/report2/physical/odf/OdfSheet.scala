/*
 * Collects the elements of one sheet, shifting each by a movable origin and recording its edges in
 * column and row position builders snapped to the grid step. render then passes the finished
 * positions and the sorted elements to the render context.
 */
package com.alvator.report2.physical.odf

import com.alvator.arch.LoggingHelper
import com.alvator.report2.raw.model.PageSetup

class OdfSheet(title: String, snap: Int, pageSetup: PageSetup) extends LoggingHelper {

  private val elements = new collection.mutable.ListBuffer[OdfElement]
  private val colPositions  = new PositionsBuilder(snap)
  private val rowPositions  = new PositionsBuilder(snap)

  private var _x = 0
  private var _y = 0

  def x = _x
  def y = _y
  def x(nx: Int): Unit = _x = nx
  def y(ny: Int): Unit = _y = ny
  def offsetX(nx: Int): Unit = _x += nx
  def offsetY(ny: Int): Unit = _y += ny

  def add(e: OdfElement): Unit = {
    // The offset comes first so that the recorded edges are the shifted coordinates.
    e.offset(x, y)
    e.pushPosition(colPositions, rowPositions)
    elements += e
  }

  def render(cxt: OdfRenderContext): Unit = { debug(s"Render $title")

    cxt.createEmptySheet(title, pageSetup, colPositions.getPositions, rowPositions.getPositions)

    elements.sorted.foreach(e => cxt.addCell(e))
  }
}
