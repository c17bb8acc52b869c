/*
 * Writes a Body bean as one SAX element. Inside it come the base-class attributes, the base-class
 * child output, and then the body's parts, which are handed to the output sink as an iterator.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BodySAXOut extends LogicalModelElementSAXOut {

	public String getTagName() {
		return "body";
	}
	public void output(ISAXOut out, IBean bean) {
		Body b = (Body) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(bean.getTagName(), attrs);

		outputChild(out, b);
		outputChildren(out, b);

		out.endElement(bean.getTagName());
	}
	/**
	 * Follows the same steps as the one-argument form, but the caller names the element instead of
	 * the bean's own tag.
	 */
	public void output(ISAXOut out, IBean bean, String name) {
		Body b = (Body) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(name, attrs);

		outputChild(out, b);
		outputChildren(out, b);

		out.endElement(name);
	}
	public void buildAttributes(Body b, AttributesImpl attrs) {
		super.buildAttributes(b, attrs);
	}
	public void outputChild(ISAXOut out, Body b) {
		super.outputChild(out, b);
	}
	public void outputChildren(ISAXOut out, Body b) {
		super.outputChildren(out, b);
		// Body parts are written after the base-class children, so they always close the element's
		// content.
		out.output(b.getBodyPartIterator());
	}
}
