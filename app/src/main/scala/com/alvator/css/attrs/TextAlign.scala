/*
 * Preset text-align declarations, all built from one shared key.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object TextAlign {
  val key          = "text-align"
  @Deprecated val left         = Attr(key, "left")
  val center       = Attr(key, "center")
  @Deprecated val right        = Attr(key, "right")
  val start        = Attr(key, "start")
  val end          = Attr(key, "end")
  val justify      = Attr(key, "justify")
}
