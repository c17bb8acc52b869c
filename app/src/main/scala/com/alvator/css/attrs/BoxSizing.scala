/*
 * Ready-made box-sizing declarations, both built on the shared key string.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS.Attr

object BoxSizing {
  val key = "box-sizing"
  val borderBox: Attr = Attr(key, "border-box")
  val inherit: Attr = Attr(key, "inherit")
}
