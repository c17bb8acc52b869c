/*
 * Fills a Point from the "x" and "y" attributes of one element, read through the inherited getInt;
 * element end and text events are ignored.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.BasicSAXDelegate;

import java.awt.Point;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
* Base point SAX handler.
*
*/
public class BasePointSAX extends BasicSAXDelegate {
	public Object getObject() {
		return m_Point;
	}

	public void startElement
		(String uri, String localName, String qName, Attributes atts)
		throws SAXException {
			m_Point.x = getInt(atts, "x");
			m_Point.y = getInt(atts, "y");
	}

	public void endElement(String uri, String localName, String qName)
		throws SAXException {
	}
	
	public void characters
		(char ch[], int start, int length)
		throws SAXException {
	}	

	/**
	 * One Point per delegate, so a second element would overwrite the same object that getObject
	 * returned.
	 */
	private Point m_Point = new Point();
}
