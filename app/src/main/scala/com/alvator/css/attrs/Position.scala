/*
 * Position declarations keyed by the key field. Because these are defs, each access builds a new
 * Attr.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Position {
  val key: String = "position"

  def static: Attr = Attr(key, "static")
  def absolute: Attr = Attr(key, "absolute")
  def relative: Attr = Attr(key, "relative")
  def fixed: Attr = Attr(key, "fixed")
  def sticky: Attr = Attr(key, "sticky")
}
