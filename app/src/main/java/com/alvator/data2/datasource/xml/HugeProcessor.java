/*
 * Streams a large XML input through SAX and turns each element found at the root path into records
 * without building the whole document. The handler tracks a stack of local names. When the path
 * built from it equals the root path, a JDOM SAXHandler receives events until that element closes,
 * and the HugeColProcessor chain then runs on the small document, calling back processRecord for
 * each row. Prefix mappings are kept in an IncrementalNamespaceContext shared with the column
 * processors.
 */
package com.alvator.data2.datasource.xml;

import com.alvator.arch.util.URLLoader;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.PushContext;
import com.alvator.jaxen.JaxenException;
import com.alvator.jdom.Content;
import com.alvator.jdom.Document;
import com.alvator.jdom.Element;
import com.alvator.jdom.input.SAXHandler;

import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HugeProcessor implements IProcessor {

    public HugeProcessor(XMLDataSource dataSource, PushContext context,
                           DataListener dataListener) {
        m_DataSource = dataSource;
        m_Context = context;
        m_DataListener = dataListener;
        // The substituted root path is compared as a plain string with paths such as /feed/entry
        // built from local names, so only a simple absolute path without prefixes or predicates
        // can match.
        m_RootXPath = m_Context.substitute(m_DataSource.m_RootXPath);
        m_Columns = m_DataSource.m_Columns;
        m_Schema = m_DataSource.m_Schema;
    }
    
    public void run() throws RuntimeException {
        try {
            // Column processing starts at column index 0, and the namespace context is attached
            // before parsing so mappings added later are visible when records are evaluated.
            m_ColProcessor = new HugeColProcessor(m_Context, m_DataSource, 0);
            m_ColProcessor.setNamespaceContext(m_NamespaceContext);
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parserFactory.setValidating(false);
            // no external entities or external DTDs
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = parserFactory.newSAXParser();
            String filename = m_Context.substitute(m_DataSource.getURL());
            InputSource inputSource = new InputSource(URLLoader.getInputStream(filename));
            inputSource.setSystemId(filename);
            // endData runs in a finally block so the listener gets its closing call even when
            // parsing fails; the input is opened before startData, so an unreadable file gives
            // neither call.
            m_DataListener.startData(m_DataSource);
            try {
                parser.parse(inputSource, new Handler());
            } finally {
                m_DataListener.endData(m_DataSource);
            }
        } catch (IOException e) {
            throw new RuntimeException("Error reading XML: " + e, e);
        } catch (JaxenException e) {
            throw new RuntimeException("Error in XPath: " + e, e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Error in parser configuration: " + e, e);
        } catch (SAXException e) {
            throw new RuntimeException("Error reading XML: " + e, e);
        }
    }

    protected void processDocument(Document document)
        throws RuntimeException, JaxenException {
        Element root = document.getRootElement();
        // Each matched element gets a fresh array sized to the column count, which the column
        // chain fills in place.
        Object[] data = new Object[m_Columns.length];
        m_ColProcessor.prepare(this, root, data);
    }

    public void processRecord(Object[] raw) throws RuntimeException {
        // The column chain reuses one array for every record of a matched element, so a copy is
        // taken before wrapping it in a DataRecord.
        Object[] data = new Object[raw.length];
        System.arraycopy(raw, 0, data, 0, data.length);
        DataRecord record = new DataRecord(m_Schema, data);
        m_DataListener.processRecord(record);
    }

    protected Document buildDocument(Element element) {
        Element document = new Element(element.getName(), element.getNamespace());
        document.setContent(element.cloneContent());
        return new Document(document);
    }

    protected String contentText(Content content) {
        if (content instanceof Element) {
            return ((Element) content).getText();
        }
        return content.getValue();
    }

    private class Handler extends DefaultHandler {
        public Handler() {
            super();
            m_SAXHandler = null;
            m_DepthMarker = 0;
        }

        public void startDocument() throws SAXException {
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            // Mappings are recorded even outside a captured element so that prefixes declared on
            // ancestors stay resolvable.
            HugeProcessor.this.m_NamespaceContext.add(prefix, uri);
            if (m_SAXHandler != null) {
                m_SAXHandler.startPrefixMapping(prefix, uri);
            }
        }

        public void startElement(String uri, String local, String qName, Attributes attrs)
            throws SAXException {
            // The name is pushed before the path is built, so the path includes the current
            // element.
            m_ElementStack.push(local);
            if ((m_SAXHandler == null) && (buildPath().equals(HugeProcessor.this.m_RootXPath))) {
                // The depth marker is the stack size at the record element: with root path /a/b it
                // is 2. While the inner handler is active, no nested element can start a new
                // capture.
                m_DepthMarker = m_ElementStack.size();
                m_SAXHandler = new SAXHandler();
                m_SAXHandler.startDocument();
            }
            if (m_SAXHandler != null) {
                m_SAXHandler.startElement(uri, local, qName, attrs);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (m_SAXHandler != null) {
                m_SAXHandler.characters(ch, start, length);
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (m_SAXHandler != null) {
                m_SAXHandler.ignorableWhitespace(ch, start, length);
            }
        }

        public void endElement(String uri, String local, String qName) throws SAXException {
            m_ElementStack.pop();
            if (m_SAXHandler != null) {
                m_SAXHandler.endElement(uri, local, qName);
                // After the pop, a size below the marker means the record element itself has
                // closed: for /a/b, closing b leaves size 1 < 2, while closing a child of b leaves
                // 2. This runs before endPrefixMapping, so mappings declared on the record element
                // are still in scope.
                if (m_DepthMarker > m_ElementStack.size()) {
                    m_SAXHandler.endDocument();
                    try {
                        processDocument(m_SAXHandler.getDocument());
                    } catch (RuntimeException e) {
                        // Errors are wrapped in SAXException to pass through the callback
                        // signature, and run wraps them again in RuntimeException.
                        throw new SAXException(e);
                    } catch (JaxenException e) {
                        throw new SAXException(e);
                    }
                    m_SAXHandler = null;
                    m_DepthMarker = 0;
                }
            }
        }

        public void endPrefixMapping(String prefix) throws SAXException {
            if (m_SAXHandler != null) {
                m_SAXHandler.endPrefixMapping(prefix);
            }
            HugeProcessor.this.m_NamespaceContext.remove(prefix);
        }

        public void endDocument() throws SAXException {
        }

        private String buildPath() {
            StringBuilder path = new StringBuilder();
            for (String name : m_ElementStack) {
                path.append('/').append(name);
            }
            return path.toString();
        }

        private Stack<String> m_ElementStack = new Stack<String>();
        private int m_DepthMarker;
        private SAXHandler m_SAXHandler;
    }

    private XMLDataSource m_DataSource;
    private PushContext m_Context;
    private DataListener m_DataListener;
    private String m_RootXPath;
    private DataSchema m_Schema;
    private XMLDataSource.Column[] m_Columns;
    private HugeColProcessor m_ColProcessor;

    private IncrementalNamespaceContext m_NamespaceContext = new IncrementalNamespaceContext();
}
