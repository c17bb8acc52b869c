/*
 * Ready-made float declarations, with physical and logical side keywords under the shared float
 * key.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Float {
  val key = "float"

  @Deprecated val left: Attr = Attr(key, "left")
  @Deprecated val right: Attr = Attr(key, "right")
  val inlineStart: Attr = Attr(key, "inline-start")
  val inlineEnd: Attr = Attr(key, "inline-end")
}
