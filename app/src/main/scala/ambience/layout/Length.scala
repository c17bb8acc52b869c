package ambience
package layout

import scala.language.implicitConversions

final case class Length(value: Int) extends AnyVal {
  /**
   * Odd values throw instead of rounding down, so doubling the half restores the length.
   */
  def half(): Length = ((value % 2) == 0) match {
    case true => Length(value / 2)
    case false =>
      throw new IllegalStateException("Can't halve odd length")
  }
  def double(): Length = Length(value * 2)
}
object Length {
  /** A length is used as the Int it holds. */
  implicit def toInt(length: Length): Int = length.value
}
