/*
 * Rebuilds a document tree from the SAX events nested inside a wrapper element, leaving the
 * wrapper itself out. The first startElement creates a new SAXHandler, starts its document and
 * maps the "rml" prefix. Deeper elements are forwarded with empty local names filled in from their
 * qualified names, and xml: and xlink: attributes are given their namespace URIs. A depth counter
 * shared by the three event methods decides what is forwarded, and the wrapper's own endElement
 * ends the document that getObject returns.
 */
package com.alvator.sax.delegates;

import com.alvator.jdom.Namespace;
import com.alvator.jdom.input.SAXHandler;
import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
* Base document SAX handler.
*
*/
public class BaseDocumentSAX extends BasicSAXDelegate {
	
	/**
	* Handles the start of an element.
	*
	*/
	public void startElement
		(String uri, String localName, String qName, Attributes attributes)
		throws SAXException {

		// Depth 0 is the wrapper element, which is not put into the tree; each wrapper read starts
		// a fresh handler and so a fresh document.
		if (m_Depth == 0) {
			m_SAXHandler = new SAXHandler();
			m_SAXHandler.startDocument();
			m_SAXHandler.startPrefixMapping
				("rml", "http://www.alvator.com/ElixirReport/RML");
		}
		else {
			// Parsers that are not namespace aware may pass an empty local name; for example qName
			// "rml:cell" becomes "cell".
			if (localName == null || localName.length() == 0) {
				localName = localPart(qName);
			}
			AttributesImpl newAttributes = new AttributesImpl();
			for (int i = 0, total = attributes.getLength(); i < total; ++i) {
				String aLocalName = attributes.getLocalName(i);
				String aQName = attributes.getQName(i);
				if (aLocalName == null || aLocalName.length() == 0) {
					aLocalName = localPart(aQName);
				}
				String aURI = attributes.getURI(i);
				// For example qName "xml:lang" gets the XML namespace URI and local name "lang";
				// xlink: attributes are handled the same way with the XLink URI.
				if (aQName.startsWith("xml:")) {
					aURI = Namespace.XML_NAMESPACE.getURI();
					if (aLocalName.startsWith("xml:")) {
						aLocalName = aLocalName.substring(4);
					}
				}
				else if (aQName.startsWith("xlink:")) {
					aURI = XLINK_URI;
					if (aLocalName.startsWith("xlink:")) {
						aLocalName = aLocalName.substring(6);
					}
				}
				newAttributes.addAttribute
					(aURI, aLocalName, aQName, attributes.getType(i),
					 attributes.getValue(i));

				// A default namespace declaration on the element replaces the namespace URI the
				// parser passed for that element.
				if ("xmlns".equals(aQName)) {
					uri = attributes.getValue(i);
				}
			}
			m_SAXHandler.startElement(uri, localName, qName, newAttributes);
		}
		++m_Depth;
	}
	
	/**
	* Handles characters.
	*
	*/
	public void characters
		(char ch[], int start, int length)
		throws SAXException {
		
		// Text directly inside the wrapper (depth 1) is dropped; only text within nested elements
		// reaches the document.
		if (m_Depth > 1) {
			m_SAXHandler.characters(ch, start, length);
		}
	}
	
	/**
	* Handles the end of an element.
	*
	*/
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (localName == null || localName.length() == 0) {
			localName = localPart(qName);
		}
		// Decrementing before the test means the wrapper's own end, which brings depth back to 0,
		// ends the document instead of an element.
		--m_Depth;
		if (m_Depth > 0) {
			m_SAXHandler.endElement(uri, localName, qName);
		}
		else {
			m_SAXHandler.endDocument();
		}
	}
	
	/**
	* Returns the object.
	*
	*/
	public Object getObject() {
		// The document holds the nested elements once the wrapper's endElement has run.
		return m_SAXHandler.getDocument();
	}
	
	private String localPart(String qName) {
		// Splits at the first colon only; a name without a colon is returned whole.
		int index = qName.indexOf(":");
		return (index < 0) ? qName : qName.substring(index + 1);
	}
	
	private static final String XLINK_URI = "http://www.w3.org/1999/xlink";

	private SAXHandler m_SAXHandler;
	private int m_Depth;
}
