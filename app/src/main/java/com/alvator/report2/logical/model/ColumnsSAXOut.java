/*
 * Writes a Columns bean as one SAX element. It contains the base body-part attributes, the
 * base-class child output, and then the columns, which are passed to the sink as an iterator.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ColumnsSAXOut extends BodyPartSAXOut {

	public String getTagName() {
		return "columns";
	}
	public void output(ISAXOut out, IBean bean) {
		Columns b = (Columns) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(bean.getTagName(), attrs);

		outputChild(out, b);
		outputChildren(out, b);

		out.endElement(bean.getTagName());
	}
	/**
	 * Same steps as the one-argument form, but the caller names the element.
	 */
	public void output(ISAXOut out, IBean bean, String name) {
		Columns b = (Columns) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(name, attrs);

		outputChild(out, b);
		outputChildren(out, b);

		out.endElement(name);
	}
	public void buildAttributes(Columns b, AttributesImpl attrs) {
		super.buildAttributes(b, attrs);
	}
	public void outputChild(ISAXOut out, Columns b) {
		super.outputChild(out, b);
	}
	public void outputChildren(ISAXOut out, Columns b) {
		super.outputChildren(out, b);
		// Columns are written after the base-class children, in list order as the iterator yields
		// them.
		out.output(b.getColumnIterator());
	}
}
