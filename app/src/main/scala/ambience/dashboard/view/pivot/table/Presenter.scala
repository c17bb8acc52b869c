/*
 * Drawing target for rendered tables: it takes an overall size, outlined boxes, filled boxes and
 * text placed at Dim coordinates.
 */
package ambience.dashboard.view.pivot.table

import ambience.dashboard.view.pivot.Pdf.Dim

trait Presenter {
  def setSize(width: Dim, height: Dim): Unit

  def box(x: Dim, y: Dim, width: Dim, height: Dim): Unit

  def fillBox(x: Dim, y: Dim, width: Dim, height: Dim): Unit

  def set(x: Dim, y: Dim, text: String): Unit
}
