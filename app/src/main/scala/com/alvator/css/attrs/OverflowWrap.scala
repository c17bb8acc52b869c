/*
 * Fixed overflow-wrap declarations, each a shared Attr built once from the key field and one
 * keyword.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object OverflowWrap {
  val key: String = "overflow-wrap"

  val normal: Attr = Attr(key, "normal")
  val breakWord: Attr = Attr(key, "break-word")
  val anywhere: Attr = Attr(key, "anywhere")
  val initial: Attr = Attr(key, "initial")
  val inherit: Attr = Attr(key, "inherit")
}
