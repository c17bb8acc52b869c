/*
 * Reads a number from an element's "type" and "value" attributes, picking the boxed class by the
 * type name; for example type "Long" with value "42" gives a Long 42. Only startElement does work,
 * and getObject returns the result.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BaseNumberSAX extends BasicSAXDelegate {
	public Object getObject() {
		return m_Number;
	}
	public void startElement(
		String uri, String localName, String qName,
		Attributes attributes) throws SAXException {
		String type = attributes.getValue("type");
		String value = attributes.getValue("value");
		// An unrecognised type leaves the number unchanged, null on a fresh delegate; a value the
		// chosen valueOf cannot parse throws NumberFormatException.
		if (type.equals("Double")) {
			m_Number = Double.valueOf(value);
		}
		else if (type.equals("Float")) {
			m_Number = Float.valueOf(value);
		}
		else if (type.equals("Long")) {
			m_Number = Long.valueOf(value);
		}
		else if (type.equals("Integer")) {
			m_Number = Integer.valueOf(value);
		}
		else if (type.equals("Short")) {
			m_Number = Short.valueOf(value);
		}
		else if (type.equals("Byte")) {
			m_Number = Byte.valueOf(value);
		}
	}
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
			/*nothing to do*/
	}
	public void characters(char[] ch, int start, int end)
		throws SAXException {
			/*nothing to do*/
	}
	private Number m_Number;
}
