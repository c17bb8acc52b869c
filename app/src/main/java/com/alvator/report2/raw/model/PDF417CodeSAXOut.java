/*
 * Serializes a PDF417Code as a type-barcode-pdf417 element, or under the caller's tag name. Its
 * three settings are written as attributes ahead of those from BarcodeBasicSAXOut, and it adds no
 * child content of its own.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PDF417CodeSAXOut extends BarcodeBasicSAXOut {
	public static final String TAG = "type-barcode-pdf417";
	public String getTagName() {
		return TAG;
	}

	public void output(ISAXOut s, IBean o) {
		PDF417Code pDF417Code = (PDF417Code) o;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(pDF417Code, a);
		s.startElement(o.getTagName(), a);
		outputChild(s, pDF417Code);
		outputChildren(s, pDF417Code);
		s.endElement(o.getTagName());
	}

	public void output(ISAXOut s, IBean o, String tagName) {
		PDF417Code pDF417Code = (PDF417Code) o;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(pDF417Code, a);
		s.startElement(tagName, a);
		outputChild(s, pDF417Code);
		outputChildren(s, pDF417Code);
		s.endElement(tagName);
	}

	public void buildAttributes(PDF417Code o, AttributesImpl a) {
		String value, name;
		Boolean compaction;
		// Each attribute is emitted only when its field is non-null, matching PDF417CodeSAX so an
		// unset value stays unset after writing and reading back. Compaction is written as Yes or
		// No, which the reader maps back to TRUE and FALSE.
		if ((compaction = o.isCompaction()) != null)
			a.addAttribute("", name = "compaction", name, "CDATA", compaction.booleanValue() ? "Yes" : "No");
		if ((value = o.getCompactMode()) != null)
			a.addAttribute("", name = "compact-mode", name, "CDATA", value);
		if ((value = o.getCharacterSet()) != null)
			a.addAttribute("", name = "character-set", name, "CDATA", value);
		super.buildAttributes(o, a);
	}

	public void outputChild(ISAXOut s, PDF417Code o) {
		super.outputChild(s, o);
	}

	public void outputChildren(ISAXOut s, PDF417Code o) {
		super.outputChildren(s, o);
	}
}
