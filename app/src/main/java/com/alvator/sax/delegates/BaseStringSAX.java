/*
 * Collects an element's character data and returns it as a string from getObject.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads back what BaseStringSAXOut writes: the element's character content.
 */
public class BaseStringSAX extends BasicSAXDelegate {
	public Object getObject() {
		return m_Text.toString();
	}
	public void startElement(
		String uri, String localName, String qName,
		Attributes attributes) throws SAXException {
		// Clearing here starts each element's text afresh.
		m_Text.setLength(0);
	}
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
			/*nothing to do*/
	}
	public void characters(char[] ch, int start, int length)
		throws SAXException {
		// Appends because a parser may deliver one run of text in several calls.
		m_Text.append(ch, start, length);
	}
	private final StringBuilder m_Text = new StringBuilder();
}
