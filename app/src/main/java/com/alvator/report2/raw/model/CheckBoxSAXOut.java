/*
 * Writes a CheckBox as XML in the shape CheckBoxSAX reads: the alignment attributes, then
 * on-image, off-image and control-source child elements, then the parent's content. Only locally
 * set values are emitted, so style defaults are not written out.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CheckBoxSAXOut extends RawElementSAXOut {

	/* virtual */ public String getTagName() { return "checkbox"; }

	/**
	 * Uses the bean's own tag; the overload below lets the caller choose the element name.
	 */
	public void output(ISAXOut out, IBean target) {
		CheckBox t = (CheckBox) target;
		AttributesImpl attr = new AttributesImpl();
		buildAttributes(t, attr);
		out.startElement(target.getTagName(), attr);
		outputChild(out, t);
		outputChildren(out, t);
		out.endElement(target.getTagName());
	}

	public void output(ISAXOut out, IBean target, String tag) {
		CheckBox t = (CheckBox) target;
		AttributesImpl attr = new AttributesImpl();
		buildAttributes(t, attr);
		out.startElement(tag, attr);
		outputChild(out, t);
		outputChildren(out, t);
		out.endElement(tag);
	}

	public void buildAttributes(CheckBox t, AttributesImpl attr) {
		String name, value;
		// Offset + 3 - 1 is relative slot 2, the horizontal alignment; slot 3 below is the
		// vertical one.
		value = (String) t.getLocalPropertyValue(CheckBox.getIndexOffset() + 3 - 1);
		if (value != null) {
			attr.addAttribute("", name="horizontal-align", name, "CDATA", value);
		}
		value = (String) t.getLocalPropertyValue(CheckBox.getIndexOffset() + 4 - 1);
		if (value != null) {
			attr.addAttribute("", name="vertical-align", name, "CDATA", value);
		}
		super.buildAttributes(t, attr);
	}

	public void outputChild(ISAXOut out, CheckBox t) {
		super.outputChild(out, t);
		// Each child source is written only when set locally, under the same tag names CheckBoxSAX
		// dispatches on.
		IBean cbean = (IBean) t.getLocalPropertyValue(CheckBox.getIndexOffset() + 1 - 1);
		if (cbean != null) {
			out.output(cbean, "on-image");
		}
		cbean = (IBean) t.getLocalPropertyValue(CheckBox.getIndexOffset() + 2 - 1);
		if (cbean != null) {
			out.output(cbean, "off-image");
		}
		cbean = (IBean) t.getLocalPropertyValue(CheckBox.getIndexOffset() + 5 - 1);
		if (cbean != null) {
			out.output(cbean, "control-source");
		}
	}

	/**
	 * No extra children beyond the parent's.
	 */
	public void outputChildren(ISAXOut out, CheckBox t) {
		super.outputChildren(out, t);
	}
}
