/*
 * Two text-overflow presets, clip and ellipsis, sharing one key.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object TextOverflow {
  val key      = "text-overflow"
  val clip     = Attr(key, "clip")
  val ellipsis = Attr(key, "ellipsis")
}
