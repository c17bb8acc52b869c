/*
 * Resolves XPath namespace prefixes to URIs for a DOM element. It checks a per-instance cache
 * first, then a static registry shared by all instances. Failing both, it searches in document
 * order from the element through its subtree and following siblings. Search results, including
 * null, are stored in the per-instance cache.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jaxen.NamespaceContext;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ElxNamespaceContext implements NamespaceContext {
    
    public static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ElxNamespaceContext.class);
    private Element m_Element;
    
    /**
     * Registrations are static, so a prefix registered here resolves in every instance unless that
     * instance has already cached a value for it.
     */
    public static void register(String prefix, String uri) {
        m_FixedMap.put(prefix, uri);
    }
    
    public ElxNamespaceContext(Element element) {
        m_Element = element;
    }

    public String translateNamespacePrefixToUri(String prefix) {
        String result = m_Map.get(prefix);
        if (result == null) {
            result = m_FixedMap.get(prefix);
        }
        if (result == null) {
            try {
                // Recursion follows both children and next siblings, adding a stack frame per
                // node, so a long sibling run can overflow; in that case a warning is logged,
                // nothing is cached and null is returned.
                result = findURI(m_Element, prefix);
                m_Map.put(prefix, result);
            } catch (StackOverflowError e) {
                m_Log.warn("Stack Overflow Error, translateNamespacePrefixToUri");
            }
        }
        return result;
    }
    
    /**
     * Checks, in order, the node's own prefix, then an xmlns:prefix attribute matched by name or
     * by namespace-aware prefix and local name, then any attribute that uses the prefix. It then
     * searches the first child's subtree, then the next sibling, so the first hit in document
     * order wins.
     */
    private String findURI(Node node, String prefix) {
        if (prefix.equals(node.getPrefix())) {
            return node.getNamespaceURI();
        }
        if (node.hasAttributes()) {
            NamedNodeMap attributeMap = node.getAttributes();
            int count = attributeMap.getLength();
            String noPrefix = "xmlns:" + prefix;
            for (int i = 0; i < count; ++i) {
                Node attribute = attributeMap.item(i);
                if (noPrefix.equals(attribute.getNodeName())) {
                    return attribute.getNodeValue();
                }
                if ("xmlns".equals(attribute.getPrefix())
                    && prefix.equals(attribute.getLocalName())) {
                    return attribute.getNodeValue();
                }
                if (prefix.equals(attribute.getPrefix())) {
                    String uri = attribute.getNamespaceURI();
                    if (uri == null) {
                        // An attribute using the prefix with no bound URI gets a made-up value
                        // such as Unknown1, Unknown2, counted per instance.
                        uri = "Unknown" + ++m_UnknownCount;
                    }
                    return uri;
                }
            }
        }
        Node child = node.getFirstChild();
        String result;
        Node sibling;
        if (child != null) {
            result = findURI(child, prefix);
            if (result != null) {
                return result;
            }
        }
        sibling = node.getNextSibling();
        if (sibling != null) {
            return findURI(sibling, prefix);
        }
        return null;
    }
    
    private Map<String, String> m_Map = new HashMap<String, String>();
    private int m_UnknownCount = 0;
    private static Map<String, String> m_FixedMap = new HashMap<String, String>();
}
