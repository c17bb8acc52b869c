/*
 * Writes a String as one element without attributes whose text content is the string.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
* String SAX Output.
*
*/
public class BaseStringSAXOut implements IBaseSAXOut {
	public String getTagName() {
		return "string";
	}
	public void output (ISAXOut saxOut, Object object) {
		output(saxOut, object, getTagName());
	}
	public void output (ISAXOut saxOut, Object o, String tagName) {
		// A non-String argument throws ClassCastException before any event is written.
		String string = (String)o;
		saxOut.startElement(tagName, new AttributesImpl());
		saxOut.characters(string);
		saxOut.endElement(tagName);
	}
}
