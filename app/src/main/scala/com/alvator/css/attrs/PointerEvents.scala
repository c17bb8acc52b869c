/*
 * Fixed pointer-events declarations, each a shared Attr keyed by the key field.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object PointerEvents {
  val key: String = "pointer-events"

  val auto: Attr = Attr(key, "auto")
  val inherit: Attr = Attr(key, "inherit")
  val none: Attr = Attr(key, "none")
}
