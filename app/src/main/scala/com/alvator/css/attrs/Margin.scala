/*
 * Builds CSS margin declarations as Attr values that pair a property name with a text value. Each
 * NumericValue is turned into text through string interpolation.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Margin {

  //*** Shorthand

  def apply(nv: NumericValue): Attr =
    Attr("margin", s"$nv")

  /**
   * The two values are joined by one space, so Margin(a, b) gives property "margin" with value "a
   * b". CSS applies the first value to top and bottom and the second to left and right.
   */
  def apply(nv: NumericValue, nv2: NumericValue): Attr =
    Attr("margin", s"$nv $nv2")

  /**
   * The four values follow CSS order: top, right, bottom, left.
   */
  def apply(nv: NumericValue, nv2: NumericValue, nv3: NumericValue, nv4: NumericValue): Attr =
    Attr("margin", s"$nv $nv2 $nv3 $nv4")

  def right(nv: NumericValue): Attr = Attr("margin-right", s"$nv")

  def left(nv: NumericValue): Attr = Attr("margin-left", s"$nv")

  def top(nv: NumericValue): Attr = Attr("margin-top", s"$nv")

  def bottom(nv: NumericValue): Attr = Attr("margin-bottom", s"$nv")

  /**
   * The inline and block sides are logical sides, so they follow the writing mode rather than
   * physical left or right.
   */
  def inlineStart(nv: NumericValue): Attr = Attr("margin-inline-start", s"$nv")

  def inlineEnd(nv: NumericValue): Attr = Attr("margin-inline-end", s"$nv")

  def blockStart(nv: NumericValue): Attr = Attr("margin-block-start", s"$nv")

  def blockEnd(nv: NumericValue): Attr = Attr("margin-block-end", s"$nv")

  //*** Special

  val auto: Attr = Attr("margin", "auto")

  @Deprecated
  val leftAuto: Attr = Attr("margin-left", "auto")

  @Deprecated
  val rightAuto: Attr = Attr("margin-right", "auto")

  val startAuto: Attr = Attr("margin-inline-start", "auto")

  val endAuto: Attr = Attr("margin-inline-end", "auto")

}
