/*
 * Fixed overflow-y declarations for the vertical axis, built once from the key field.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object OverflowY {
  val key: String = "overflow-y"
  val hidden: Attr = Attr(key, "hidden")
  val auto: Attr = Attr(key, "auto")
  val scroll: Attr = Attr(key, "scroll")
  val visible: Attr = Attr(key, "visible")
}
