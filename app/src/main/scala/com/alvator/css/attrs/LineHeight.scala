/*
 * Line-height as either the fixed normal keyword or any NumericValue.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object LineHeight {
  val key = "line-height"

  val normal: Attr = Attr(key, "normal")
  /**
   * LineHeight(nv) puts nv.toString as the value under the line-height key.
   */
  def apply(nv : NumericValue): Attr = Attr(key, nv.toString)
}
