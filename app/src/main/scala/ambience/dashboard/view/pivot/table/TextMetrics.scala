/*
 * Measures text for layout: the width of a string and the height of one line, both as Dim.
 */
package ambience.dashboard.view.pivot.table

import ambience.dashboard.view.pivot.Pdf.Dim

trait TextMetrics {
  def width(txt: String): Dim

  def lineHeight: Dim
}
