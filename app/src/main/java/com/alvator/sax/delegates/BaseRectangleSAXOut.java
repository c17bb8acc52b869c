/*
 * Writes a Rectangle as an empty element with decimal "x", "y", "width" and "height" attributes,
 * matching what the rectangle reader reads.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.ISAXOut;

import java.awt.Rectangle;

import org.xml.sax.helpers.AttributesImpl;

/**
* Rectangle SAXOut.
*
*/
public class BaseRectangleSAXOut implements IBaseSAXOut {
	public String getTagName() {
		return "rectangle";
	}
	public void output(ISAXOut saxOut, Object object) {
		output(saxOut, object, getTagName());
	}
	/**
	 * The tag name is the caller's choice; the two-argument output uses "rectangle".
	 */
	public void output (ISAXOut saxOut, Object o, String tagName) {
		Rectangle r = (Rectangle)o;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(r, attributes);
		saxOut.startElement(tagName, attributes);
		saxOut.endElement(tagName);
	}
	
	/**
	 * For example a Rectangle at (10, 20) of size 30 by 40 gives x="10" y="20" width="30"
	 * height="40".
	 */
	public void buildAttributes(Rectangle r, AttributesImpl attributes) {
		attributes.addAttribute
			("", "x", "x", "CDATA", Integer.toString(r.x));
		attributes.addAttribute
			("", "y", "y", "CDATA", Integer.toString(r.y));
		attributes.addAttribute
			("", "width", "width", "CDATA", Integer.toString(r.width));
		attributes.addAttribute
			("", "height", "height", "CDATA", Integer.toString(r.height));
	}
}
