/*
 * Keeps the workbook's shared string table: each distinct string gets one si entry under the sst
 * root and a stable zero-based index. A map handles lookups, and the size of the list gives the
 * next index.
 */
package com.alvator.opc.xls;

import com.alvator.jdom.Element;
import com.alvator.opc.Build;
import com.alvator.opc.util.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SharedStrings extends ExtendedXMLPart {
    public SharedStrings() throws IOException {
        super("/xl/sharedStrings.xml", CONTENT_TYPE);
        setDocument(XMLUtil.loadResource(FILE));
        buildExtensionPoints();
    }

    //------------------------------------------------------------------------------

    public int addString(final String s) {
        final Integer x = m_LookupMap.get(s);
        // A duplicate returns its existing index without adding XML or changing the counts.
        if (x != null) return x;
        final int index = m_Strings.size();
        final Element si = new Element("si", Build.NS_S);
        final Element t = new Element("t", Build.NS_S);
        t.setText(s);
        si.addContent(t);
        m_Shared.addContent(si);
        // Both count and uniqueCount equal the number of distinct strings: adding "a", "b", "a"
        // returns 0, 1, 0 and leaves both at 2.
        final String count = String.valueOf(index + 1);
        m_Shared.setAttribute("count", count);
        m_Shared.setAttribute("uniqueCount", count);
        m_Strings.add(s);
        m_LookupMap.put(s, index);
        return index;
    }

    //--------------------------------------------------------------------------

    public static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml";

    private static final String FILE = "com/alvator/opc/xls/parts/sharedStrings.xml";

    //--------------------------------------------------------------------------

    protected void buildExtensionPoints() throws IOException {
        // Called from the constructor after setDocument; addString needs m_Shared, and getElement
        // throws IOException if the template has no sst root.
        m_Shared = getElement(m_Document.getRootElement(), "/s:sst");
    }

    //--------------------------------------------------------------------------

    private List<String> m_Strings = new ArrayList<String>();

    private Map<String, Integer> m_LookupMap = new HashMap<String, Integer>();

    private Element m_Shared;
}
