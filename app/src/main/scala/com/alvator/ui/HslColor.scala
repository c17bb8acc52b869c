/*
 * Converts hue, saturation and luminosity, given as 0-to-1 fractions, into the 0-255 channels the
 * Color trait uses. The conversion runs once, lazily, and every channel getter and formatter reads
 * the cached tuple.
 */
package com.alvator.ui

import com.alvator.ui.HslColor.{hueToRgb, toByteRange}

case class HslColor(hue: Double, saturation: Double, luminosity: Double) extends Color {

  override def red: Int = rgbBytes._1
  override def green: Int = rgbBytes._2
  override def blue: Int = rgbBytes._3

  override def toRgbString: String = s"rgb($red,$green,$blue)"

  override def toHexString: String = "#" + Color.hex02(red) + Color.hex02(green) + Color.hex02(blue)

  // HSL to RGB conversion, computed once on first access
  private lazy val rgbBytes: (Int, Int, Int) = if (saturation == 0) {
    val each = toByteRange(luminosity)
    (each, each, each)
  } else {
    // Luminosity 0.25 with saturation 0.5 gives q = 0.375 and p = 0.125, the upper and lower
    // channel bounds.
    val q = if (luminosity < 0.5) {
      luminosity * (1 + saturation)
    } else {
      luminosity + saturation - luminosity * saturation
    }
    val p = 2 * luminosity - q
    val r = hueToRgb(p, q, hue + 1d / 3)
    val g = hueToRgb(p, q, hue)
    val b = hueToRgb(p, q, hue - 1d / 3)
    (toByteRange(r), toByteRange(g), toByteRange(b))
  }

}

object HslColor {

  def hueToRgb(p: Double, q: Double, t: Double): Double = {
    // Hue offsets of one third either way can fall outside 0 to 1; a single wrap brings them back
    // into range.
    val tt =
      if (t < 0) t + 1
      else if (t > 1) t - 1
      else t
    if (tt < 1d / 6) p + (q - p) * 6 * tt
    else if (tt < 1d / 2) q
    else if (tt < 2d / 3) p + (q - p) * (2d / 3 - t) * 6
    else p
  }

  /**
   * Rounds half up, so 0.5 becomes 128.
   */
  def toByteRange(n: Double): Int = (n * 255).round.toInt

}
