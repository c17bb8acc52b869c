/*
 * Ready-made justify-self declarations, limited to start, end, center and stretch.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object JustifySelf {
  val key = "justify-self"

  val start: Attr = Attr(key, "start")
  val end: Attr = Attr(key, "end")
  val center: Attr = Attr(key, "center")
  val stretch: Attr = Attr(key, "stretch")
}
