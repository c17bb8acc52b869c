/*
 * Writes a Page as a SAX element. The name attribute is built first, then the start tag;
 * outputChild writes the four parts, and outputChildren wraps the annotations in an "annotations"
 * element before the end tag closes the page. The tag names used for the parts match those PageSAX
 * looks for when reading them back.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PageSAXOut extends LogicalModelElementSAXOut {

	public String getTagName() {
		return "page";
	}

	public void output(ISAXOut handler, IBean bean) {
		Page val = (Page) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(val, atts);
		handler.startElement(bean.getTagName(), atts);
		outputChild(handler, val);
		outputChildren(handler, val);
		handler.endElement(bean.getTagName());
	}

	public void output(ISAXOut handler, IBean bean, String tag) {
		Page val = (Page) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(val, atts);
		handler.startElement(tag, atts);
		outputChild(handler, val);
		outputChildren(handler, val);
		handler.endElement(tag);
	}

	/**
	 * The name attribute is added only when it is set, and comes before the superclass attributes.
	 */
	public void buildAttributes(Page val, AttributesImpl atts) {
		String attrValue = val.getName();
		if (attrValue != null)
			atts.addAttribute("", "name", "name", "CDATA", attrValue);
		super.buildAttributes(val, atts);
	}

	/**
	 * The superclass output comes first, then the parts in the fixed order watermark, header, body
	 * and footer; the watermark is written as "watermark", not "page", matching what PageSAX
	 * expects.
	 */
	public void outputChild(ISAXOut handler, Page val) {
		super.outputChild(handler, val);
		handler.output(val.getWatermark(), "watermark");
		handler.output(val.getPageHeader(), "page-header");
		handler.output(val.getBody(), "body");
		handler.output(val.getPageFooter(), "page-footer");
	}

	/**
	 * The "annotations" wrapper is always written, even when the page has no annotations, and the
	 * iterator walks them in list order.
	 */
	public void outputChildren(ISAXOut handler, Page val) {
		super.outputChildren(handler, val);
		handler.startElement("annotations", new AttributesImpl());
		handler.output(val.getAnnotationIterator());
		handler.endElement("annotations");
	}
}
