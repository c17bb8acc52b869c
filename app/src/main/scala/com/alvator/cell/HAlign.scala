/*
 * Three horizontal alignments each carry a display name and a shared Align position, and can be
 * looked up from that name.
 */
package com.alvator.cell

import Align._
sealed trait HAlign {
    def name: String;
    def pos: Align;
    override def toString = "HAlign." + name
}

object HAlign {
    object Left   extends HAlign {
        val name = "Left"
        val pos = Start
    }
    object Center extends HAlign {
        val name = "Center"
        val pos = Middle
    }
    object Right  extends HAlign {
        val name = "Right"
        val pos = End
    }

    /**
     * Matching is exact and case-sensitive against each name, so "left" gives None.
     */
    def apply (s: String): Option[HAlign] = s match {
        case Left.name   => Some(Left)
        case Center.name => Some(Center)
        case Right.name  => Some(Right)
        case _           => None
    }
}
