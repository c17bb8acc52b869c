/*
 * Builders for logical inset properties. Each method writes the given NumericValue's string form
 * under its own property name, so there is no shared key.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Inset {
  /**
   * Example: a NumericValue whose string form is "4px" gives the value "4px" under
   * inset-inline-start.
   */
  def inlineStart(nv : NumericValue): Attr = Attr("inset-inline-start", String.valueOf(nv))
  def inlineEnd(nv : NumericValue): Attr = Attr("inset-inline-end", String.valueOf(nv))
  def blockStart(nv : NumericValue): Attr = Attr("inset-block-start", String.valueOf(nv))
  def blockEnd(nv : NumericValue): Attr = Attr("inset-block-end", String.valueOf(nv))
}
