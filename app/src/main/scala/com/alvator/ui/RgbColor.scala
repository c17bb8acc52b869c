/*
 * Stores the three channels exactly as given and formats them as "#RRGGBB" or "rgb(r,g,b)" text.
 */
package com.alvator.ui

case class RgbColor(red: Int, green: Int, blue: Int) extends Color {

  override def toRgbString: String = s"rgb($red,$green,$blue)"

  override def toHexString: String = "#" + Color.hex02(red) + Color.hex02(green) + Color.hex02(blue)

}
