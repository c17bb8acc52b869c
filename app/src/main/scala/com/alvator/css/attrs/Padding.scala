/*
 * Builds CSS padding declarations in the same way as the margin builders, but with padding
 * property names. Each value is turned into text through string interpolation.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Padding {

  //*** Shorthand

  def apply(nv: NumericValue): Attr =
    Attr("padding", s"$nv")

  /**
   * The two values are joined by a space, with the top and bottom value first and the left and
   * right value second.
   */
  def apply(nv: NumericValue, nv2: NumericValue): Attr =
    Attr("padding", s"$nv $nv2")

  /**
   * The four values follow CSS order: top, right, bottom, left.
   */
  def apply(nv: NumericValue, nv2: NumericValue, nv3: NumericValue, nv4: NumericValue): Attr =
    Attr("padding", s"$nv $nv2 $nv3 $nv4")

  def right(nv: NumericValue): Attr = Attr("padding-right", s"$nv")

  def left(nv: NumericValue): Attr = Attr("padding-left", s"$nv")

  def top(nv: NumericValue): Attr = Attr("padding-top", s"$nv")

  def bottom(nv: NumericValue): Attr = Attr("padding-bottom", s"$nv")

  /**
   * The inline and block sides are logical sides that follow the writing mode.
   */
  def inlineStart(nv: NumericValue): Attr = Attr("padding-inline-start", s"$nv")

  def inlineEnd(nv: NumericValue): Attr = Attr("padding-inline-end", s"$nv")

  def blockStart(nv: NumericValue): Attr = Attr("padding-block-start", s"$nv")

  def blockEnd(nv: NumericValue): Attr = Attr("padding-block-end", s"$nv")
}
