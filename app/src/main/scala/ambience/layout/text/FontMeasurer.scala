/*
 * Type class for measuring text width and height in a given font type. The companion methods
 * resolve the implicit instance, so callers pass only the font and string.
 */
package ambience.layout.text

trait FontMeasurer[T] {
  def width(font: T, value: String): Float
  def height(font: T, value: String): Float
}

object FontMeasurer {
  def width[T](font: T, value: String)(implicit fm: FontMeasurer[T]): Float =
    fm.width(font, value)

  def height[T](font: T, value: String)(implicit fm: FontMeasurer[T]): Float =
    fm.height(font, value)
}
