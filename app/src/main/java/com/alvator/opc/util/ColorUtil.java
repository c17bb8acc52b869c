/*
 * Formats AWT colour channels as strings: six lowercase hex digits for RGB, and alpha scaled so
 * 255 becomes 100000.
 */
package com.alvator.opc.util;

import java.awt.Color;

public class ColorUtil {
    public static String srgbClr(final Color color) {
        String r = Integer.toHexString(color.getRed());
        String g = Integer.toHexString(color.getGreen());
        String b = Integer.toHexString(color.getBlue());
        if (r.length() == 1) r = "0" + r;
        if (g.length() == 1) g = "0" + g;
        if (b.length() == 1) b = "0" + b;
        return r + g + b;
    }

    public static String alpha(final Color color) {
        // Integer division: alpha 128 gives 12800000 / 255 = 50196.
        final int p = color.getAlpha() * 100000 / 255;
        return String.valueOf(p);
    }
}
