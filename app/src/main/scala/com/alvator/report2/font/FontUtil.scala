/*
 * Builds a Font from a Text element's name, bold, italic and size settings, and turns such a Font
 * into a java.awt.Font through a TextAttribute map. The first conversion of each distinct Font
 * logs which AWT family and face it resolved to. Later conversions skip the log because of the
 * shared loggedFonts set.
 */
package com.alvator.report2.font

import java.awt.font.TextAttribute
import java.util.HashMap
import scala.collection.mutable.HashSet

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.StringUtil._
import com.alvator.graphics.font.Font
import com.alvator.report2.logical.model.Text

object FontUtil extends LoggingHelper2 {
    def getFont (e : Text) : Font = {
        val name : String = e.getFontName
        assert (notEmpty (name), "Font with no name")
        new Font (name, e.isFontBold, e.isFontItalic, e.getFontSize)
    }

    /** Fonts whose AWT match has already been logged */
    val loggedFonts = new HashSet [Font]

    /** Converts from a Font object to an AWT font. */
    def getAWTFont (f : Font) : java.awt.Font = {
        val map = new HashMap [java.text.AttributedCharacterIterator.Attribute,Any]
        map.put (TextAttribute.FAMILY, f.getName)
        // The stored size is divided by 20, so a Font of size 240 asks AWT for 12f.
        map.put (TextAttribute.SIZE, f.getSize / 20f)
        map.put (
            TextAttribute.WEIGHT,
            if (f.isBold) TextAttribute.WEIGHT_BOLD else TextAttribute.WEIGHT_REGULAR
        )
        map.put (
            TextAttribute.POSTURE,
            if (f.isItalic) TextAttribute.POSTURE_OBLIQUE else TextAttribute.POSTURE_REGULAR
        )

        val result = new java.awt.Font (map)

        // Whether a font was already logged depends on Font's equals and hashCode.
        if (! loggedFonts.contains (f)) {
            loggedFonts += f
            log.info (
                "Font " + f.getName + " bold=" + f.isBold + " italic=" + f.isItalic +
                " is matched to AWT " + result.getFamily + ":" + result.getFontName
            )
        }

        result
    }
}
