/*
 * Fills a Rectangle from the "x", "y", "width" and "height" attributes of one element, read
 * through the inherited getInt; element end and text events are ignored.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.BasicSAXDelegate;

import java.awt.Rectangle;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
* Base rectangle SAX handler.
*
*/
public class BaseRectangleSAX extends BasicSAXDelegate {
	public Object getObject() {
		return m_Rectangle;
	}

	public void startElement
		(String uri, String localName, String qName, Attributes atts)
		throws SAXException {
			m_Rectangle.x = getInt(atts, "x");
			m_Rectangle.y = getInt(atts, "y");
			m_Rectangle.width = getInt(atts, "width");
			m_Rectangle.height = getInt(atts, "height");
	}

	public void endElement(String uri, String localName, String qName)
		throws SAXException {
	}
	
	public void characters
		(char ch[], int start, int length)
		throws SAXException {
	}	

	/**
	 * One Rectangle per delegate, so a second element would overwrite the same object that
	 * getObject returned.
	 */
	private Rectangle m_Rectangle = new Rectangle();
}
