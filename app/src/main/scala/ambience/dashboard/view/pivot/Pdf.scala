/*
 * Stores every length as twips (1/20 point) and converts from points, millimetres and centimetres.
 * Text width and line height are measured from PDFBox font metrics, which are given per 1000 units
 * of font size.
 */
package ambience.dashboard.view.pivot

import org.apache.pdfbox.pdmodel.font.PDFont

object Pdf {
  val PointsPerInch = 72
  val PointsPerMM: Float = 1 / (10 * 2.54f) * PointsPerInch

  object Dim {
    def pts(v: Float) = Dim(v * 20)

    def cm(v: Float) = Dim(v * PointsPerMM * 200)

    def mm(v: Float) = Dim(v * PointsPerMM * 20)

    def twips(t: Float) = Dim(t)
  }

  final case class Dim(twips: Float) {
    def pts: Float = twips / 20.0f

    def +(dim: Dim) = Dim(twips + dim.twips)

    def -(dim: Dim) = Dim(twips - dim.twips)

    def max(dim: Dim) = if (twips >= dim.twips) this else dim

    def min(dim: Dim) = if (twips <= dim.twips) this else dim
  }

  /**
   * Example: a string width of 500 units at 12 pt gives 500 / 1000 * 12 = 6 pt, which is 120
   * twips.
   */
  def stringWidth(font: PDFont, fontSize: Dim, text: String) = Dim.pts(font.getStringWidth(text) / 1000 * fontSize.pts)

  def lineHeight(font: PDFont, fontSize: Dim) = Dim.pts(font.getBoundingBox.getHeight / 1000 * fontSize.pts)
}
