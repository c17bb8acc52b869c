/*
 * Holds an RGB color as 0..1 floats. The Int overload scales 0..255 components, e.g. 255 becomes
 * 1.0.
 */
package ambience.layout.text

final case class Color(r: Float, g: Float, b: Float)

object Color {
  def apply(r: Int, g: Int, b: Int): Color =
    Color(r / 255f, g / 255f, b / 255f)
}
