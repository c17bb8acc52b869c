/*
 * Fixed overflow declarations, all using the key field as their property name.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Overflow {
  val key: String = "overflow"
  val hidden: Attr = Attr(key, "hidden")
  val auto: Attr = Attr(key, "auto")
  val scroll: Attr = Attr(key, "scroll")
  val visible: Attr = Attr(key, "visible")
}
