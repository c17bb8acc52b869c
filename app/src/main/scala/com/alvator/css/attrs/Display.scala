/*
 * Ready-made CSS display declarations. Each val pairs the shared display key with one keyword
 * string, so callers pick a prebuilt Attr instead of spelling out the property and value.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object Display {
  val key = "display"

  val block: Attr = Attr(key, "block")
  val contents : Attr = Attr(key, "contents")
  val flex: Attr = Attr(key, "flex")
  val grid: Attr = Attr(key, "grid")
  val inherit: Attr = Attr(key, "inherit")
  val initial: Attr = Attr(key, "initial")
  val inline: Attr = Attr(key, "inline")
  /**
   * Multi-word keywords keep the CSS hyphen in the value string, while the Scala name is
   * camelCase.
   */
  val inlineBlock: Attr = Attr(key, "inline-block")
  val inlineFlex: Attr = Attr(key, "inline-flex")
  val inlineGrid: Attr = Attr(key, "inline-grid")
  val none: Attr = Attr(key, "none")
}
