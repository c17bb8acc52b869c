/*
 * Holds an XML template that is read once from the classpath as UTF-8 text, and turns it into a
 * new element on each getElement call after substituting values from the given map into that raw
 * text. Parsing happens on every call, so each returned element is separate from the others.
 */
package com.alvator.opc.util;

import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.input.SAXBuilder;
import com.alvator.opc.OPCUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public class Snippet {
    public Snippet(final String resourceName) throws IOException {
        m_ResourceName = resourceName;
        // The context class loader resolves the name as a classpath path, so resource names are
        // given without a leading slash.
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        final InputStream is = classLoader.getResourceAsStream(resourceName);
        final Reader r = new InputStreamReader(is, "UTF-8");
        final Writer sw = new StringWriter();
        OPCUtil.copyStream(r, sw, false);
        m_Data = sw.toString();
    }

    public Element getElement(final Map<String, String> immap) throws IOException {
        final String s = OPCUtil.substitute(m_Data, immap);
        final SAXBuilder sb = new SAXBuilder();
        try {
            final Document d = sb.build(new StringReader(s));
            final Element e = d.getRootElement();
            // Detaching frees the root from its throwaway document so the caller can add it under
            // another parent.
            e.detach();
            return e;
        } catch (final JDOMException e) {
            final IOException ie = new IOException("Error processing " + m_ResourceName);
            ie.initCause(e);
            throw ie;
        }
    }

    //--------------------------------------------------------------------------

    private final String m_ResourceName;

    private final String m_Data;
}
