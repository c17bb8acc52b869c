/*
 * Builds a row element whose cells are kept sorted by column, both in a list and as the element's
 * children, and whose spans attribute tracks the first and last occupied columns. A BitSet records
 * the used columns so that each column holds at most one cell.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

public class Row implements Comparable<Row> {
    //------------------------------------------------------------------------------

    public Row(final int index) {
        m_Index = index;
        m_Element = new Element("row", Build.NS_S);
        // Index 0 is written as r="1".
        m_Element.setAttribute("r", String.valueOf(m_Index + 1));
    }

    //------------------------------------------------------------------------------

    public void setHeight(final int height) {
        m_Element.setAttribute("ht", String.valueOf(height));
        m_Element.setAttribute("customHeight", "1");
    }

    //------------------------------------------------------------------------------

    public int compareTo(final Row row) {
        if (m_Index < row.m_Index) return -1;
        if (m_Index > row.m_Index) return 1;
        return 0;
    }

    //------------------------------------------------------------------------------

    public int getIndex() {
        return m_Index;
    }


    public void addCell(final Cell cell) {
        assert cell.getY() == m_Index;
        final int x = cell.getX();
        // Rejecting a second cell in the same column keeps compareTo ties out of the list, so
        // binarySearch finds exactly the new cell.
        if (m_BitSet.get(x)) {
            throw new IllegalStateException("Row " + m_Index + " already has a cell at column " + x);
        }
        m_BitSet.set(x);
        m_Cells.add(cell);
        Collections.sort(m_Cells);
        // The element's children are only the cells added here, in the same sorted order, so the
        // list position is also the content position for the insert.
        final int idx = Collections.binarySearch(m_Cells, cell);
        m_Element.addContent(idx, cell.getElement());
        m_Element.setAttribute("spans", getSpans());
    }

    public String getSpans() {
        // Cells at columns 1 and 4 give "2:5".
        return (getFirstLocation().x + 1) + ":" + (getLastLocation().x + 1);
    }

    public boolean isEmpty() {
        return m_Cells.isEmpty();
    }

    public Location getFirstLocation() {
        // Returns null when the row is empty, which Location.min and Location.max accept.
        if (m_Cells.isEmpty()) return null;
        return m_Cells.get(0).getLocation();
    }

    public Location getLastLocation() {
        if (m_Cells.isEmpty()) return null;
        return m_Cells.get(m_Cells.size() - 1).getLocation();
    }

    public Element getElement() {
        return m_Element;
    }

    //--------------------------------------------------------------------------

    private final int m_Index;

    private final Element m_Element;

    private List<Cell> m_Cells = new ArrayList<Cell>();

    private final BitSet m_BitSet = new BitSet();
}
