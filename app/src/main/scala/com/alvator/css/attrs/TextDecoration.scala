/*
 * Presets for text-decoration; the camel-cased lineThrough field holds the hyphenated CSS keyword.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object TextDecoration {
  val key        = "text-decoration"
  val none        = Attr(key, "none")
  val underline   = Attr(key, "underline")
  val overline    = Attr(key, "overline")
  val lineThrough = Attr(key, "line-through")
}
