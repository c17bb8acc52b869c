/*
 * Writes a Number as an empty element whose "type" and "value" attributes the reading side turns
 * back into the same boxed class.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BaseNumberSAXOut implements IBaseSAXOut {
	public String getTagName() {
		return "number";
	}
	public void output(ISAXOut saxOut, Object number) {
		output(saxOut, number, getTagName());
	}
	/**
	 * The element has no content; all data is in the two attributes.
	 */
	public void output (ISAXOut saxOut, Object o, String tagName) {
		Number n = (Number)o;
		AttributesImpl attributes = new AttributesImpl();
		buildAttributes(n, attributes);
		saxOut.startElement(tagName, attributes);
		saxOut.endElement(tagName);
	}
	public void buildAttributes(Number n, AttributesImpl attributes) {
		// Only the six standard boxed types get a name; any other Number subclass is written with
		// a null type.
		String type = null;
		if (n instanceof Double) {
			type = "Double";
		}
		else if (n instanceof Float) {
			type = "Float";
		}
		else if (n instanceof Long) {
			type = "Long";
		}
		else if (n instanceof Integer) {
			type = "Integer";
		}
		else if (n instanceof Short) {
			type = "Short";
		}
		else if (n instanceof Byte) {
			type = "Byte";
		}
		// The value is the number's toString, for example Float 1.5f gives "1.5", which the
		// matching valueOf parses back.
		String value = n.toString();
		attributes.addAttribute("", "type", "type", "CDATA", type);
		attributes.addAttribute("", "value", "value", "CDATA", value);
	}
}
