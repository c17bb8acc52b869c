/*
 * Fixed integer sizes and weights for bands, rows, columns and layout width.
 */
package ambience.layout

object Constants {
  val BandGrowth   = 30
  val BandHeight   = 30
  val ColumnWeight = 20
  val RowWeight    = 20
  val LayoutWidth  = 800
}
