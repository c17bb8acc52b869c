package com.alvator.ui

import scala.math.Ordering.Double.TotalOrdering
import scala.util.Try

trait Color {

  def red: Int

  def green: Int

  def blue: Int

  def toHexString: String

  def toRgbString: String

  /**
    * What is the lightness from a scale of 0 to 1
    *
    * @return lightness from 0 to 1
    */
  def lightness: Double = {
    // Lightness is the midpoint of the smallest and largest channel; pure red (255, 0, 0) gives (0
    // + 1) / 2 = 0.5.
    def l = List(red.toDouble / 255, green.toDouble / 255, blue.toDouble / 255)
    (l.min + l.max) / 2
  }

  /*
  Weighted brightness of the color. If the number is 128+, use a dark font, if the number is below 128, use a light font.
  */
  def intensity: Double = (red * 0.299) + (green * 0.587) + (blue * 0.114)

  /**
    * Returns this (used as a background) inverse color
    *
    * @param dark  dark font variant
    * @param light light font variant
    * @return dark or light base on this color intensity
    */
  def darkOrLightInverse(dark: String, light: String): String = if (intensity >= 128) dark else light

}

object Color {
  val Empty = new HexColor("")

  def apply(s: String): Option[Color] =
    // Only "#" with three, six or eight (the alpha pair is ignored) hex digits parses: HexColor
    // itself turns anything else into black.
    if (s.startsWith("#")) Some(s).filter(_.matches("#(\\p{XDigit}{3}|\\p{XDigit}{6}|\\p{XDigit}{8})")).map(new HexColor(_))
    else if (s.startsWith("rgb(")) {
      // "rgb(10, 20, 30)" splits into three trimmed parts; fewer parts or non-integers give None.
      val rgb = s.stripPrefix("rgb(").stripSuffix(")").split(',').map(_.trim)
      Try(RgbColor(rgb(0).toInt, rgb(1).toInt, rgb(2).toInt)).toOption
    } else None

  /**
   * Two uppercase hex digits: 10 gives "0A".
   */
  def hex02(i: Int): String = f"$i%02X"

}
