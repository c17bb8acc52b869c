/*
 * Writes a Holder as an element with no attributes. Its nested content is each content object in
 * list order, passed to the output as a single iterator.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HolderSAXOut implements IBeanSAXOut {
	public String getTagName() {
	    return "holder";
	}
	public void output(ISAXOut out, IBean b) {
		Holder holder = (Holder)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(holder, attrs);	
		// The tag comes from the bean here and from the caller in the overload below.
		out.startElement(b.getTagName(), attrs);
		outputChild(out, holder);
		outputChildren(out, holder);
		out.endElement(b.getTagName());
	}
	public void output(ISAXOut out, IBean b, String tag) {
		Holder holder = (Holder)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(holder, attrs);	
		out.startElement(tag, attrs);
		outputChild(out, holder);
		outputChildren(out, holder);
		out.endElement(tag);
	}
	public void buildAttributes(Holder holder, AttributesImpl attrs) {
	}
	public void outputChild(ISAXOut out, Holder b) {
	}
	public void outputChildren(ISAXOut out, Holder b) {
		// Entries are written in list order, which is the order in which HolderSAX added them
		// while parsing.
		out.output(b.getContentIterator());
	}
}
