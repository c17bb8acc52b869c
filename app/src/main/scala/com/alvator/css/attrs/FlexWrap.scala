/*
 * Ready-made flex-wrap declarations, including the global initial and inherit keywords, all built
 * on one key string.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object FlexWrap {
  val key = "flex-wrap"

  val nowrap : Attr = Attr(key, "nowrap")
  val wrap: Attr = Attr(key, "wrap")
  val wrapReverse: Attr = Attr(key, "wrap-reverse")
  val initial: Attr = Attr(key, "initial")
  val inherit: Attr = Attr(key, "inherit")
}
