/*
 * Describes one worksheet column's width and writes it as a col element covering only that column.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class Col {
    public Col(final int idx, final int width) {
        this.idx = idx;
        this.width = width;
    }

    public Element getElement() {
        final Element e = new Element("col", Build.NS_S);
        final String w = String.valueOf(idx + 1);
        e.setAttribute("min", w);
        e.setAttribute("max", w);
        // Column index 0 becomes min = max = 1; width 2000 becomes 2000 × 0.07 / 20 = 7.0.
        e.setAttribute("width", String.valueOf(width * 0.07 / 20));
        e.setAttribute("customWidth", "1");
        return e;
    }

    public final int idx;

    public final int width;
}
