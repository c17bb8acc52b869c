/*
 * Writes a Point as an empty element with decimal "x" and "y" attributes, the form the point
 * reader expects.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.ISAXOut;

import java.awt.Point;

import org.xml.sax.helpers.AttributesImpl;

/**
* Point SAXOut.
*
*/
public class BasePointSAXOut implements IBaseSAXOut {
	public String getTagName() {
		return "point";
	}
	public void output(ISAXOut saxOut, Object object) {
		output(saxOut, object, getTagName());
	}
	/**
	 * The tag name is the caller's choice; the two-argument output uses "point".
	 */
	public void output (ISAXOut saxOut, Object o, String tagName) {
		Point p = (Point)o;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(p, attributes);
		saxOut.startElement(tagName, attributes);
		saxOut.endElement(tagName);
	}
	
	/**
	 * For example Point(3, -7) gives x="3" and y="-7".
	 */
	public void buildAttributes(Point p, AttributesImpl attributes) {
		attributes.addAttribute
			("", "x", "x", "CDATA", Integer.toString(p.x));
		attributes.addAttribute
			("", "y", "y", "CDATA", Integer.toString(p.y));
	}
}
