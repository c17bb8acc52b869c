/*
 * Each val pairs the shared cursor key with one keyword, so callers pick a preset instead of
 * writing property strings.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS.Attr

/**
  * Common attribute for the cursor type.
  */
object Cursor {
  val key = "cursor"
  val pointer: Attr = Attr(key, "pointer")
  val notAllowed: Attr = Attr(key, "not-allowed")
  val default: Attr = Attr(key, "default")
  val move: Attr = Attr(key, "move")
  val text: Attr = Attr(key, "text")
  /**
   * The resize keywords are spelled with hyphens, exactly as the CSS value needs.
   */
  val nwseResize: Attr = Attr(key, "nwse-resize")
  val neswResize: Attr = Attr(key, "nesw-resize")
  val rowResize: Attr = Attr(key, "row-resize")
  val colResize: Attr = Attr(key, "col-resize")
}
