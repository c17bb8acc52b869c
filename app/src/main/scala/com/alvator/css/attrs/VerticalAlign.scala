/*
 * Presets for vertical-align, each an Attr pairing the shared key with one keyword.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object VerticalAlign {
  val key          = "vertical-align"
  val baseline     = Attr(key, "baseline")
  val sub          = Attr(key, "sub")
  /**
   * Backticks are needed here because super is a reserved word in Scala.
   */
  val `super`      = Attr(key, "super")
  val top          = Attr(key, "top")
  val textTop      = Attr(key, "text-top")
  val middle       = Attr(key, "middle")
  val bottom       = Attr(key, "bottom")
  val textBottom   = Attr(key, "text-bottom")
  val initial      = Attr(key, "initial")
  val inherit      = Attr(key, "inherit")
}
