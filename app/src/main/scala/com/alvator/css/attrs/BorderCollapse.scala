/*
 * Fixed border-collapse declarations: each val pairs the shared key with one keyword.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object BorderCollapse {
  val key = "border-collapse"
  val separate: Attr = Attr(key, "separate")
  val collapse: Attr = Attr(key, "collapse")
  val inherit: Attr = Attr(key, "inherit")
}
