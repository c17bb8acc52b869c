/*
 * Ready-made flex-direction declarations, offering only the row and column keywords.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object FlexDirection {
  val key = "flex-direction"

  val row: Attr = Attr(key, "row")
  val column: Attr = Attr(key, "column")
}
