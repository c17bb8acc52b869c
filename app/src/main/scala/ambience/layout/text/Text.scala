/*
 * Text in a font with optional color, sized through that font type's FontMeasurer instance.
 */
package ambience.layout.text

final case class Text[T: FontMeasurer](font: T, value: String, optColor: Option[Color] = None) {
  /**
   * Lazy, so each size is measured once on first access, then reused.
   */
  lazy val width: Float = FontMeasurer.width(font, value)
  lazy val height: Float = FontMeasurer.height(font, value)
}
