/*
 * Holds Attr constants for the CSS align-items property, which aligns a container's items on its
 * cross axis.
 */
package com.alvator.css.attrs

import com.alvator.css.CSS._

object AlignItems {
    val key: String = "align-items"
    
    val stretch   : Attr = Attr(key, "stretch")
    val center    : Attr = Attr(key, "center")
    val flexStart : Attr = Attr(key, "flex-start")
    val flexEnd   : Attr = Attr(key, "flex-end")
    val start     : Attr = Attr(key, "start")
    val end       : Attr = Attr(key, "end")
    /**
     * baseline lines up the items' text baselines.
     */
    val baseline  : Attr = Attr(key, "baseline")
}
