/*
 * Builds a spreadsheet boolean cell: the cell is typed "b" and given a v child holding "1" for
 * true or "0" for false.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class BooleanCell extends Cell {
    public BooleanCell(final Location location, final boolean vb) {
        super(location);
        setType("b");
        m_Value = vb ? "1" : "0";
        final Element ve = new Element("v", Build.NS_S);
        ve.setText(m_Value);
        m_Element.addContent(ve);
    }

    public BooleanCell(final Location location, final Boolean vb) {
        super(location);
        setType("b");
        // A null Boolean is written as "0", the same as false.
        m_Value = Boolean.TRUE.equals(vb) ? "1" : "0";
        final Element ve = new Element("v", Build.NS_S);
        ve.setText(m_Value);
        m_Element.addContent(ve);
    }

    //--------------------------------------------------------------------------

    private String m_Value;
}
