/*
 * Writes an EncryptedBean as an "encrypted" element with a version attribute of "1" and the bean's
 * data as its text.
 */
package com.alvator.sax.delegates;

import com.alvator.sax.EncryptedBean;
import com.alvator.sax.IBaseSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
* SAX Output.
*
*/
public class EncryptedSAXOut implements IBaseSAXOut {
	public String getTagName() {
		return "encrypted";
	}
	public void output(ISAXOut saxOut, Object object) {
		output(saxOut, object, getTagName());
	}
	public void output (ISAXOut saxOut, Object o, String tagName) {
		EncryptedBean encrypted = (EncryptedBean)o;
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", "version", "version", "CDATA", "1");
		saxOut.startElement(tagName, attributes);
		// The data is written as is; the reading side treats it as Base64 of gzip-compressed XML.
		saxOut.characters(encrypted.getData());
		saxOut.endElement(tagName);
	}
}
