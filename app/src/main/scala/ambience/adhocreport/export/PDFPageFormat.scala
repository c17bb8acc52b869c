/*
 * Supplies string choices for page orientation and measure unit, plus preset page formats whose
 * dimensions are converted from centimetres to twips through cm.
 */
package ambience
package adhocreport.`export`

import ambience.adhocreport.Model.PageFormat

object PDFPageFormat {

  object Orientation {
    val Portrait  = "Portrait"
    val Landscape = "Landscape"

    lazy val choices = List(Landscape, Portrait)
  }

  object MeasureUnit {
    val cm = "cm"
    val mm = "mm"
    val inch = "in"
    val px = "px"
    val pts = "pts"
    val twips = "twips"

    /**
     * twips is left out of choices, and sorting orders the rest alphabetically as cm, in, mm, pts,
     * px.
     */
    lazy val choices = List(cm, mm, inch, px, pts).sorted
  }

  // Converts a length in centimetres to twips.
  def cm(value: Float): Float = UnitDim.Dim.cm(value).twips

  /**
   * Each preset is portrait, and its last four values are all 2.54 cm; every value is passed in
   * twips even though the unit field says cm.
   */
  val A3Format = PageFormat(
    "A3",
    Orientation.Portrait,
    MeasureUnit.cm,
    cm(29.7f),
    cm(42f),
    cm(2.54f),
    cm(2.54f),
    cm(2.54f),
    cm(2.54f))

  val A4Format = PageFormat(
    "A4",
    Orientation.Portrait,
    MeasureUnit.cm,
    cm(21f),
    cm(29.7f),
    cm(2.54f),
    cm(2.54f),
    cm(2.54f),
    cm(2.54f))

  val LetterFormat = PageFormat(
    "Letter",
    Orientation.Portrait,
    MeasureUnit.cm,
    cm(21.6f),
    cm(27.9f),
    cm(2.54f),
    cm(2.54f),
    cm(2.54f),
    cm(2.54f))

  val AllPageFormats = A3Format :: A4Format :: LetterFormat :: Nil

}
