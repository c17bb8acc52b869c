/*
 * Three vertical alignments each carry a display name and a shared Align position, and can be
 * looked up from that name.
 */
package com.alvator.cell

import Align._

sealed trait VAlign {
    def name: String
    def pos: Align
    override def toString = "VAlign." + name
}

object VAlign {
    object Top    extends VAlign {
        val name = "Top"
        val pos = Start
    }
    object Center extends VAlign {
        val name = "Center"
        val pos = Middle
    }
    object Bottom extends VAlign {
        val name = "Bottom"
        val pos = End
    }

    /**
     * Only the exact strings "Top", "Center" and "Bottom" match, and any other string gives None.
     */
    def apply (s: String): Option[VAlign] = s match {
        case Top.name    => Some(Top)
        case Center.name => Some(Center)
        case Bottom.name => Some(Bottom)
        case _           => None
    }
}
