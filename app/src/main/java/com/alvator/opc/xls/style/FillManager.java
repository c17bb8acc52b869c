/*
 * Keeps a deduplicated list of fills and mirrors it into a fills element, so a fill's list
 * position is also its id in the output. The constructor seeds the none and gray125 entries first,
 * and later lookups append unseen fills at the end while keeping the count attribute current.
 */
package com.alvator.opc.xls.style;

import com.alvator.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public class FillManager
{
    public static final Fill DEFAULT_FILL_NONE = new IndexedFill("none");
    public static final Fill DEFAULT_FILL_GRAY125 = new IndexedFill("gray125");

    public FillManager(Element fills)
    {
        m_Fills = fills;
        addFill(DEFAULT_FILL_NONE);
        addFill(DEFAULT_FILL_GRAY125);
    }

    public int getFillIndex(Fill fill)
    {
        // A null fill maps to index 0, which is the none fill added first by the constructor.
        if (fill == null)
            return 0;
        int idx = m_FillList.indexOf(fill);
        if (idx < 0) {
            idx = m_FillList.size();
            addFill(fill);
        }
        return idx;
    }

    private void addFill(Fill fill)
    {
        m_FillList.add(fill);
        m_Fills.addContent(fill.getElement());
        m_Fills.setAttribute("count", String.valueOf(m_FillList.size()));
    }

    private final Element m_Fills;
    private final List<Fill> m_FillList = new ArrayList<>();
}
