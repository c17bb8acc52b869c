/*
 * Keyword-only font-weight declarations; numeric weights such as 700 have no entry here.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object FontWeight {
  val key = "font-weight"

  val normal: Attr = Attr(key, "normal")
  val bold: Attr = Attr(key, "bold")
  val bolder: Attr = Attr(key, "bolder")
  val lighter: Attr = Attr(key, "lighter")
}
