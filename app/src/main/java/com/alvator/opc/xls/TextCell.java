/*
 * A cell that stores only an index into the shared strings table instead of inline text.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class TextCell extends Cell {

    public TextCell(Location l, int sharedIdx) {
        super(l);
        m_SharedIdx = sharedIdx;

        // The t="s" attribute marks the v value as a shared-string index, so index 3 is written as
        // the text "3".
        m_Element.setAttribute("t", "s");
        Element el = new Element("v", Build.NS_S);
        el.setText(String.valueOf(m_SharedIdx));
        m_Element.addContent(el);
    }

    private final int m_SharedIdx;
}
