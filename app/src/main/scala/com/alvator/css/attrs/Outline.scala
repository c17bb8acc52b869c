/*
 * Supplies outline declarations: fixed outline-style keywords as shared vals, and width and color
 * built from the text form of the given value.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Outline {
  val dashed: Attr = Attr("outline-style", "dashed")
  val dotted: Attr = Attr("outline-style", "dotted")
  val double: Attr = Attr("outline-style", "double")
  val none: Attr = Attr("outline-style", "none")
  val solid: Attr = Attr("outline-style", "solid")

  def width(nv: NumericValue): Attr = Attr("outline-width", s"$nv")

  def color(cv: ColorValue): Attr = Attr("outline-color", s"$cv")
}
