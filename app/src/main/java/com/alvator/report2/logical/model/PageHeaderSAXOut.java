/*
 * Writes a PageHeader as a SAX element: attributes are built first, then the start tag, the
 * holder's child output and children, and the end tag. One overload uses the bean's tag name and
 * the other a tag given by the caller. The typed hook methods only forward to the superclass.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PageHeaderSAXOut extends LogicalElementHolderSAXOut {

	public String getTagName() {
		return "page-header";
	}

	public void output(ISAXOut handler, IBean bean) {
		PageHeader val = (PageHeader) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(val, atts);
		handler.startElement(bean.getTagName(), atts);
		outputChild(handler, val);
		outputChildren(handler, val);
		handler.endElement(bean.getTagName());
	}

	/**
	 * PageSAXOut's outputChild asks the handler for a "page-header" element, which is the same as
	 * this type's own tag name.
	 */
	public void output(ISAXOut handler, IBean bean, String tag) {
		PageHeader val = (PageHeader) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(val, atts);
		handler.startElement(tag, atts);
		outputChild(handler, val);
		outputChildren(handler, val);
		handler.endElement(tag);
	}

	public void buildAttributes(PageHeader val, AttributesImpl atts) {
		super.buildAttributes(val, atts);
	}

	public void outputChild(ISAXOut handler, PageHeader val) {
		super.outputChild(handler, val);
	}

	public void outputChildren(ISAXOut handler, PageHeader val) {
		super.outputChildren(handler, val);
	}
}
