/*
 * Presets for white-space sharing one key; the camel-cased fields map to hyphenated keywords.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object WhiteSpace {
  val key          = "white-space"
  val normal       = Attr(key, "normal")
  val nowrap       = Attr(key, "nowrap")
  val pre          = Attr(key, "pre")
  val preLine      = Attr(key, "pre-line")
  val preWrap      = Attr(key, "pre-wrap")
  val breakSpaces  = Attr(key, "break-spaces")
  /**
   * Both initial and inherit are CSS-wide keywords, valid for any property.
   */
  val initial      = Attr(key, "initial")
  val inherit      = Attr(key, "inherit")
}
