/*
 * Fixed declarations for the resize property, each pairing the shared key with one keyword value.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Resize  {
  val key = "resize"
  val none = Attr(key, "none")
  val both = Attr(key, "both")
  val horizontal = Attr(key, "horizontal")
  val vertical = Attr(key, "vertical")
  val initial = Attr(key, "initial")
  val inherit = Attr(key, "inherit")
}
