/*
 * Writes a PageBreak as a SAX element. Attributes are built first, then the start tag is emitted,
 * then the superclass's single-child and list-child output, then the end tag. One output overload
 * uses the bean's own tag name; the other uses a tag given by the caller, so the same bean can be
 * written under another element name.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PageBreakSAXOut extends LogicalElementSAXOut {

	public String getTagName() {
		return "page-break";
	}

	public void output(ISAXOut handler, IBean bean) {
		PageBreak val = (PageBreak) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(val, atts);
		handler.startElement(bean.getTagName(), atts);
		outputChild(handler, val);
		outputChildren(handler, val);
		handler.endElement(bean.getTagName());
	}

	public void output(ISAXOut handler, IBean bean, String tag) {
		PageBreak val = (PageBreak) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(val, atts);
		handler.startElement(tag, atts);
		outputChild(handler, val);
		outputChildren(handler, val);
		handler.endElement(tag);
	}

	/**
	 * The Reset_Page_Count attribute comes before the superclass attributes.
	 */
	public void buildAttributes(PageBreak val, AttributesImpl atts) {
		String attrName = "Reset_Page_Count";
		// The attribute is always written, so an unset flag appears as "No"; the namespace is
		// empty and the same name serves as local and qualified name.
		atts.addAttribute("", attrName, attrName, "CDATA",
				val.isResetPageCount() ? "Yes" : "No");
		super.buildAttributes(val, atts);
	}

	public void outputChild(ISAXOut handler, PageBreak val) {
		super.outputChild(handler, val);
	}

	public void outputChildren(ISAXOut handler, PageBreak val) {
		super.outputChildren(handler, val);
	}
}
