package com.alvator.opc.ppt;

import com.alvator.jaxen.JaxenException;
import com.alvator.jaxen.NamespaceContext;
import com.alvator.jaxen.jdom.JDOMXPath;
import com.alvator.jdom.Element;
import com.alvator.opc.XMLPart;

import java.io.IOException;
import java.util.List;

/**
 * OPC XML part with XPath extensions.
 */
public class ExtendedXMLPart extends XMLPart {

    /**
     * Create an empty part with the specified name.
     * 
     * @param name
     *            the part name.
     * @param contentType
     *            the content type.
     */
    public ExtendedXMLPart(String name, String contentType) {

        super(name, contentType);
    }

    /**
     * Returns the element at the specified path.
     * 
     * @param base
     *            the base element for the XPath expression.
     * @param path
     *            the path to the element.
     * @throws IOException
     *             if the element is not found.
     */
    protected static Element getElement(Element base, String path) throws IOException {

        // JaxenException is rethrown as IOException, so callers handle only one exception type for
        // a bad expression or a missing element.
        try {
            JDOMXPath xpath = new JDOMXPath(path);
            // Prefixes such as "p:" and "a:" resolve only through this context. A prefix it does
            // not map cannot be matched.
            xpath.setNamespaceContext(m_NSContext);
            Object value = xpath.evaluate(base);
            if (value instanceof Element) {
                return (Element)value;
            } else if (value instanceof List) {
                return (Element)((List)value).get(0);
            }
            throw new IOException("No element at: " + path);
        } catch (JaxenException e) {
            throw new IOException("Error building XPath: " + e);
        }
    }

    /** Namespace context */
    protected static final NamespaceContext m_NSContext = new PPTNamespaceContext();
}
