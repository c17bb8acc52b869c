/*
 * Builds a cell of type "s" whose v text is the given shared-string index.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class ImageCell extends Cell {
    public ImageCell(final Location location, final int index) {
        super(location);
        m_SharedIdx = index;
        m_Element.setAttribute("t", "s");
        final Element ve = new Element("v", Build.NS_S);
        ve.setText(String.valueOf(m_SharedIdx));
        m_Element.addContent(ve);
    }

    private final int m_SharedIdx;
}
