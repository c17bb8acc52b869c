/*
 * Ready-made justify-items declarations, using the positional keywords from JustifyContent without
 * the space-distribution ones.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object JustifyItems {
  val key = "justify-items"

  val flexStart: Attr = Attr(key, "flex-start")
  val flexEnd: Attr = Attr(key, "flex-end")
  val start: Attr = Attr(key, "start")
  val end: Attr = Attr(key, "end")
  val center: Attr = Attr(key, "center")
  val stretch: Attr = Attr(key, "stretch")
}
