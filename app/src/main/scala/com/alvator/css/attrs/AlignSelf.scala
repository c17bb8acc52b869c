/*
 * Holds Attr constants for the CSS align-self property, which lets one item override its
 * container's align-items value.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object AlignSelf {
    val key: String = "align-self"
    
    val stretch  : Attr = Attr(key, "stretch")
    val center   : Attr = Attr(key, "center")
    val start    : Attr = Attr(key, "start")
    val end      : Attr = Attr(key, "end")
    val baseline : Attr = Attr(key, "baseline")
}
