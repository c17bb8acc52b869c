/*
 * Stores every Dim in twips so lengths in different units can be added and compared directly: the
 * Dim factory methods scale a value into twips, and the Dim accessors divide it back out.
 */
package ambience.adhocreport.`export`

object UnitDim {

  val PointsPerInch: Int = 72
  /**
   * This is inches per millimetre times 72, about 2.835 points per millimetre.
   */
  val PointsPerMM: Float = 0.03937008f * PointsPerInch

  object Dim {
    def twips(t: Float) = Dim(t)
    def pts(v: Float) = Dim(v * 20)
    def px(v: Float) = Dim(v * 15)
    /**
     * A centimetre is ten millimetres at 20 twips per point, hence the factor 200; cm(1) gives
     * about 567 twips.
     */
    def cm(v: Float) = Dim(v * PointsPerMM * 200)
    def mm(v: Float) = Dim(v * PointsPerMM * 20)
    def inch(v: Float) = Dim(v * PointsPerInch * 20)
  }

  // A length held in twips (1/20 of a point)
  final case class Dim(twips: Float) {
    def pts: Float = twips / 20
    def cm: Float = twips / PointsPerMM / 200
    def mm: Float = twips / PointsPerMM / 20
    def inch: Float = twips / PointsPerInch / 20f
    def px: Float = twips / 15

    def + (dim: Dim) = Dim(this.twips + dim.twips)
    def - (dim: Dim) = Dim(this.twips - dim.twips)

    def < (dim: Dim): Boolean = this.twips < dim.twips
    def > (dim: Dim): Boolean = this.twips > dim.twips

    def max(dim: Dim): Dim = if (this.twips >= dim.twips) this else dim

    def min(dim: Dim): Dim = if (this.twips <= dim.twips) this else dim
  }

  def divide(dim: Dim, float: Float): Dim = Dim(dim.twips / float)

}
