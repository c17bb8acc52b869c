/*
 * Builds a numeric cell with no t attribute, whose v text is String.valueOf of a long or a double;
 * for example, 42L gives "42" and 0.75 gives "0.75". The text is also kept in m_Value.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class NumberCell extends Cell {
    //------------------------------------------------------------------------------

    public NumberCell(final Location location, final long value) {
        super(location);
        m_Value = String.valueOf(value);
        final Element ve = new Element("v", Build.NS_S);
        ve.setText(m_Value);
        m_Element.addContent(ve);
    }

    public NumberCell(final Location location, final double value) {
        super(location);
        m_Value = String.valueOf(value);
        final Element ve = new Element("v", Build.NS_S);
        ve.setText(m_Value);
        m_Element.addContent(ve);
    }

    //--------------------------------------------------------------------------

    private String m_Value;
}
