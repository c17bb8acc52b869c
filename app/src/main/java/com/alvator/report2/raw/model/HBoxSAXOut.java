/*
 * Writes an HBox as a SAX element named either by the bean or by the caller. Attributes and nested
 * content all come from BoxSAXOut, so only the cast and the tag name differ from the base class.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HBoxSAXOut extends BoxSAXOut {
	public String getTagName() {
	    return "hbox";
	}
	public void output(ISAXOut out, IBean b) {
		// A bean that is not an HBox throws ClassCastException here, before anything is written.
		HBox hbox = (HBox)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(hbox, attrs);	
		out.startElement(b.getTagName(), attrs);
		outputChild(out, hbox);
		outputChildren(out, hbox);
		out.endElement(b.getTagName());
	}
	public void output(ISAXOut out, IBean b, String tag) {
		HBox hbox = (HBox)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(hbox, attrs);	
		out.startElement(tag, attrs);
		outputChild(out, hbox);
		outputChildren(out, hbox);
		out.endElement(tag);
	}
	public void buildAttributes(HBox hbox, AttributesImpl attrs) {
		super.buildAttributes(hbox, attrs);
	}
	public void outputChild(ISAXOut out, HBox b) {
		super.outputChild(out, b);
	}
	public void outputChildren(ISAXOut out, HBox b) {
		super.outputChildren(out, b);
	}
}
