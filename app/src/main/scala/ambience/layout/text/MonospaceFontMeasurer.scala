/*
 * Width is the character count times the fixed per-character width, e.g. 5 characters at 6.0 gives
 * 30.0. Height ignores the string.
 */
package ambience.layout.text

object MonospaceFontMeasurer extends FontMeasurer[MonospaceFont] {
  override def width(font: MonospaceFont, value: String): Float =
    value.length * font.width

  override def height(font: MonospaceFont, value: String): Float =
    font.height
}
