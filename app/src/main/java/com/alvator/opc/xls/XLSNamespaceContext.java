/*
 * Resolves the prefixes a, s and xdr to the DrawingML, SpreadsheetML and spreadsheet drawing
 * namespace URIs; any other prefix yields null.
 */
package com.alvator.opc.xls;

import com.alvator.jaxen.NamespaceContext;

import java.util.HashMap;
import java.util.Map;

public class XLSNamespaceContext implements NamespaceContext {

    @Override
    public String translateNamespacePrefixToUri(String prefix) {
        return m_Map.get(prefix);
    }

    /**
     * Filled once by the static block and only read afterwards, so every instance shares it.
     */
    private static final Map<String, String> m_Map = new HashMap<>();

    static {
        m_Map.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        m_Map.put("s", "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
        m_Map.put("xdr", "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
    }
}
