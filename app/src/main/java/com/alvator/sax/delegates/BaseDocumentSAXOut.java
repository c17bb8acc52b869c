/*
 * Writes a document as SAX events nested inside a wrapper element, the form the matching reader
 * strips again. The wrapper is opened through the ISAXOut, the root element is replayed by a
 * SAXOutputter into the same ContentHandler through a Filter, and then the wrapper is closed.
 * Filter drops the startDocument and endDocument calls, so the replayed events join the enclosing
 * stream instead of starting a new document in the middle of it.
 */
package com.alvator.sax.delegates;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Document;
import com.alvator.jdom.JDOMException;
import com.alvator.jdom.output.SAXOutputter;
import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.ISAXOut;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
* Document SAX output.
*
*/
public class BaseDocumentSAXOut implements IBaseSAXOut {
	public String getTagName() {
		return "document";
	}

	public void output(ISAXOut saxOut, Object object) {
		output(saxOut, object, getTagName());
	}

	/**
	 * The object must be a Document, or the cast throws ClassCastException after the wrapper has
	 * already been opened.
	 */
	public void output(ISAXOut saxOut, Object object, String tagName) {
		saxOut.startElement(tagName, new AttributesImpl());
		Document document = (Document)object;
		// Only the root element is passed on, so nodes beside it at document level are not
		// written.
		List contents = new ArrayList();
		contents.add(document.getRootElement());
		SAXOutputter outputter = new SAXOutputter();
		// Wrapping saxOut's own handler makes the document's events land between the wrapper's
		// start and end tags.
		outputter.setContentHandler(new Filter(saxOut.getContentHandler()));
		try {
			outputter.output(contents);
		}
		catch (JDOMException e) {
			m_Log.error("Can't write document: " + e, e);
		}
		saxOut.endElement(tagName);
	}

	private static final ElxLoggerJ m_Log =
		ElxLoggerJ.getLogger(BaseDocumentSAXOut.class);
	
	/**
	* Forwards all events except document start and end, so the document
	* is embedded in the enclosing output.
	*/
	private static class Filter implements ContentHandler {
		public Filter(ContentHandler delegate) {
			m_Delegate = delegate;
		}
		public void characters(char[] ch, int start, int length) throws SAXException {
			m_Delegate.characters(ch, start, length);
		}
		/**
		 * Left empty so the enclosing stream never sees a document end partway through.
		 */
		public void endDocument() throws SAXException {
		}
		public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

			m_Delegate.endElement(namespaceURI, localName, qName);
		}
		public void endPrefixMapping(String prefix) throws SAXException {
			m_Delegate.endPrefixMapping(prefix);
		}
		public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
			
			m_Delegate.ignorableWhitespace(ch, start, length);
		}
		public void processingInstruction(String target, String data) throws SAXException {
			m_Delegate.processingInstruction(target, data);
		}
		public void setDocumentLocator(Locator locator) {
			m_Delegate.setDocumentLocator(locator);
		}
		public void skippedEntity(String name) throws SAXException {
			m_Delegate.skippedEntity(name);
		}
		/**
		 * Left empty for the same reason: the enclosing output has already started its document.
		 */
		public void startDocument() throws SAXException {
		}
		public void startElement (String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
			m_Delegate.startElement(namespaceURI, localName, qName, attributes);
		}
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			m_Delegate.startPrefixMapping(prefix, uri);
		}
		private ContentHandler m_Delegate;		
	}
}
