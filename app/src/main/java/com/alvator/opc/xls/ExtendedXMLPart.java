/*
 * Adds XPath lookup to XML parts: getElement evaluates a path against an element with one shared
 * namespace context, which resolves the s and xdr prefixes that subclasses use to find their
 * template elements.
 */
package com.alvator.opc.xls;

import com.alvator.jaxen.JaxenException;
import com.alvator.jaxen.NamespaceContext;
import com.alvator.jaxen.jdom.JDOMXPath;
import com.alvator.jdom.Element;
import com.alvator.opc.XMLPart;

import java.io.IOException;
import java.util.List;

public class ExtendedXMLPart extends XMLPart {
    public ExtendedXMLPart(final String name, final String ct) {
        super(name, ct);
    }

    protected static Element getElement(final Element e, final String xpath) throws IOException {
        try {
            final JDOMXPath p = new JDOMXPath(xpath);
            p.setNamespaceContext(m_NSContext);
            final Object ob = p.evaluate(e);
            if (ob instanceof Element) {
                return (Element) ob;
            }
            // A node-set result yields its first node. Any other result, or a path that cannot be
            // compiled, is reported as an IOException.
            if (ob instanceof List) {
                final List<?> list = (List<?>) ob;
                return (Element) list.get(0);
            }
            throw new IOException("No element at: " + xpath);
        } catch (final JaxenException ex) {
            throw new IOException("Error building XPath: " + ex);
        }
    }

    protected static final NamespaceContext m_NSContext = new XLSNamespaceContext();
}
