/*
 * Ready-made justify-content declarations under one shared key, covering positional keywords and
 * the distribution keywords space-between, space-around and space-evenly.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object JustifyContent {
  val key = "justify-content"

  val flexStart: Attr = Attr(key, "flex-start")
  val flexEnd: Attr = Attr(key, "flex-end")
  val start: Attr = Attr(key, "start")
  val end: Attr = Attr(key, "end")
  val center: Attr = Attr(key, "center")
  val stretch: Attr = Attr(key, "stretch")
  val spaceBetween: Attr = Attr(key, "space-between")
  val spaceAround: Attr = Attr(key, "space-around")
  val spaceEvenly: Attr = Attr(key, "space-evenly")
}
