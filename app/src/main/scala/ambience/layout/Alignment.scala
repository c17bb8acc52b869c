/*
 * Pairs a horizontal and a vertical placement, defaulting to left and top; each axis is a sealed
 * set of three singleton values.
 */
package ambience
package layout

case class Alignment(
  horizontal: Alignment.Horizontal = Alignment.Left,
  vertical: Alignment.Vertical = Alignment.Top
)

object Alignment {

  sealed trait Horizontal
  object Left   extends Horizontal
  object Center extends Horizontal
  object Right  extends Horizontal

  sealed trait Vertical
  object Top    extends Vertical
  object Middle extends Vertical
  object Bottom extends Vertical

}
