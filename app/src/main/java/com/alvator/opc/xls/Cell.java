/*
 * Base spreadsheet cell wrapping a "c" element whose r attribute is the location's A1-style name;
 * subclasses add the value child, and setStyle and setType set the s and t attributes. Rows keep
 * their cells ordered through compareTo.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

public class Cell implements Comparable<Cell> {
    //------------------------------------------------------------------------------

    public Cell(final Location location) {
        m_Location = location;
        m_Element = new Element("c", Build.NS_S);
        // For example, location (1, 0) gives r="B1".
        m_Element.setAttribute("r", m_Location.getName());
    }

    //------------------------------------------------------------------------------

    public void setStyle(final int styleIndex) {
        m_Element.setAttribute("s", String.valueOf(styleIndex));
    }

    //------------------------------------------------------------------------------

    public void setType(final String type) {
        m_Element.setAttribute("t", type);
    }

    //------------------------------------------------------------------------------

    public int getX() {
        return m_Location.x;
    }

    public int getY() {
        return m_Location.y;
    }

    public Location getLocation() {
        return m_Location;
    }

    public Element getElement() {
        return m_Element;
    }

    //------------------------------------------------------------------------------

    public int compareTo(final Cell cell) {
        // Orders by column only, since all cells in one Row share the same y; two cells in the
        // same column compare equal, which Row avoids by rejecting a second cell in a column.
        final int x1 = m_Location.x;
        final int x2 = cell.m_Location.x;
        if (x1 < x2) return -1;
        if (x1 > x2) return 1;
        return 0;
    }

    //------------------------------------------------------------------------------

    protected final Location m_Location;

    protected final Element m_Element;
}
