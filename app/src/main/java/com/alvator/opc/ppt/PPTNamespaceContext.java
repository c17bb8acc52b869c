package com.alvator.opc.ppt;

import com.alvator.jaxen.NamespaceContext;

import java.util.HashMap;
import java.util.Map;

/**
 * PowerPoint namespace context.
 */
public class PPTNamespaceContext implements NamespaceContext {

    /**
     * PowerPoint namespace context.
     */
    public PPTNamespaceContext() {
        // Do nothing.
    }

    /**
     * Translate a namespace prefix to a namespace URI.
     */
    public String translateNamespacePrefixToUri(String nsPrefix) {

        // An unmapped prefix returns null.
        return m_Map.get(nsPrefix);
    }

    // Namespace mappings.
    private static final Map<String, String> m_Map = new HashMap<String, String>();
    static {
        // The map is static and filled once, so every instance shares these two mappings.
        m_Map.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        m_Map.put("p", "http://schemas.openxmlformats.org/presentationml/2006/main");
    }
}
