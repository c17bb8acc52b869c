/*
 * Presets for visibility; collapse is a third keyword beside visible and hidden.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Visibility {
  val key      = "visibility"
  val visible  = Attr(key, "visible")
  val hidden   = Attr(key, "hidden")
  val collapse = Attr(key, "collapse")
}
