/*
 * Holds ready-made Attr values for the CSS align-content property, each pairing the shared key
 * with one keyword. Callers pick a constant instead of typing the strings.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object AlignContent {
    /**
     * Every constant below reuses this key, so changing it renames the property for all of them.
     */
    val key: String = "align-content"
    
    val stretch      : Attr = Attr(key, "stretch")
    val center       : Attr = Attr(key, "center")
    val start        : Attr = Attr(key, "start")
    val end          : Attr = Attr(key, "end")
    val flexStart    : Attr = Attr(key, "flex-start")
    val flexEnd      : Attr = Attr(key, "flex-end")
    val spaceBetween : Attr = Attr(key, "space-between")
    val spaceAround  : Attr = Attr(key, "space-around")
    val spaceEvenly  : Attr = Attr(key, "space-evenly")
}
