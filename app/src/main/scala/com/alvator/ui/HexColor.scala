/*
 * Parses a "#"-prefixed hex string into red, green and blue once, at construction. Length-4
 * strings use the shorthand reader and all other lengths use the six-digit one, so an eight-digit
 * string keeps only its first six digits. Any failed step yields black (0,0,0) instead of
 * throwing.
 */
package com.alvator.ui

import scala.util.{Failure, Success, Try}

class HexColor(hexString: String) extends Color {

  /**
   * Declared above red, green and blue because vals initialize in order; if it were moved below
   * them, they would read a null tuple.
   */
  private val tuple =
    if (hexString.length == 4) hex3
    else hex6

  val red: Int = tuple._1
  val green: Int = tuple._2
  val blue: Int = tuple._3

  private def pair(s: String): String = s + s

  /**
   * Each shorthand digit is doubled: "#f0a" gives (255, 0, 170), which is printed back as
   * "#FF00AA".
   */
  def hex3: (Int, Int, Int) = {
    val start = {
      if (hexString.startsWith("#")) Success(())
      else Failure(new RuntimeException(s"HexString must start with # in $hexString"))
    }

    val tryRGB = for {
      _ <- start
      r <- Try(Integer.parseInt(pair(hexString.substring(1, 2)), 16))
      g <- Try(Integer.parseInt(pair(hexString.substring(2, 3)), 16))
      b <- Try(Integer.parseInt(pair(hexString.substring(3, 4)), 16))
    } yield (r, g, b)

    tryRGB getOrElse (0, 0, 0)
  }

  def hex6: (Int, Int, Int) = {
    val start = {
      if (hexString.startsWith("#")) Success(())
      else Failure(new RuntimeException(s"HexString must start with # in $hexString"))
    }

    val tryRGB = for {
      _ <- start
      r <- Try(Integer.parseInt(hexString.substring(1, 3), 16))
      g <- Try(Integer.parseInt(hexString.substring(3, 5), 16))
      b <- Try(Integer.parseInt(hexString.substring(5, 7), 16))
    } yield (r, g, b)

    tryRGB.getOrElse((0, 0, 0))
  }

  override def toHexString: String = "#" + Color.hex02(red) + Color.hex02(green) + Color.hex02(blue)

  override def toRgbString: String = s"rgb($red,$green,$blue)"

}
