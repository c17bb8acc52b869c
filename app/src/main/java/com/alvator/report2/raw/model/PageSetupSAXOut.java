/*
 * Writes a PageSetup back out as one element through an ISAXOut, the reverse of PageSetupSAX. Both
 * output methods build the attributes, open the element, run the two child hooks (which write
 * nothing here) and close the element. They differ only in whether the tag comes from the bean or
 * from the caller.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public
class PageSetupSAXOut implements IBeanSAXOut {
	static final String PAGE_SETUP = "page-setup";

	public String getTagName() {
		return PAGE_SETUP;
	}

	/**
	 * The bean must be a PageSetup or the cast throws ClassCastException. The element name comes
	 * from the bean itself, not from getTagName.
	 */
	public void output(ISAXOut out, IBean bean) {
		PageSetup obj = (PageSetup) bean;

		AttributesImpl att = new AttributesImpl();
		buildAttributes(obj, att);

		out.startElement(bean.getTagName(), att);

		outputChild(out, obj);

		outputChildren(out, obj);

		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag) {
		PageSetup obj = (PageSetup) bean;

		AttributesImpl att = new AttributesImpl();
		buildAttributes(obj, att);
		out.startElement(tag, att);
		outputChild(out, obj);

		outputChildren(out, obj);

		out.endElement(tag);
	}

	/**
	 * String attributes are written only when non-null, while each numeric one is always written
	 * as a plain integer, even 0. A width read as "12pt" is therefore written as "240", which
	 * PageSetupSAX reads back as 240 with no further scaling.
	 */
	public void buildAttributes(PageSetup obj, AttributesImpl att) {
		String tmp;
		tmp = obj.getName();
		if (tmp != null)
			att.addAttribute("", "name", "name", "CDATA", tmp);

		tmp = obj.getPaper();
		if (tmp != null)
			att.addAttribute("", "paper", "paper", "CDATA", tmp);

		att.addAttribute("", "page-width", "page-width", "CDATA", Integer.toString(obj.getWidth()));

		att.addAttribute("", "page-height", "page-height", "CDATA", Integer.toString(obj.getHeight()));

		tmp = obj.getOrientation();
		if (tmp != null)
			att.addAttribute("", "orientation", "orientation", "CDATA", tmp);

		att.addAttribute("", "horizontal-page-count", "horizontal-page-count", "CDATA", Integer.toString(obj.getHorizontalPageCount()));

		att.addAttribute("", "margin-top", "margin-top", "CDATA", Integer.toString(obj.getTop()));

		att.addAttribute("", "margin-left", "margin-left", "CDATA", Integer.toString(obj.getLeft()));

		att.addAttribute("", "margin-bottom", "margin-bottom", "CDATA", Integer.toString(obj.getBottom()));

		att.addAttribute("", "margin-right", "margin-right", "CDATA", Integer.toString(obj.getRight()));

		att.addAttribute("", "column-count", "column-count", "CDATA", Integer.toString(obj.getColumnCount()));

		att.addAttribute("", "column-spacing", "column-spacing", "CDATA", Integer.toString(obj.getColumnSpacing()));

		att.addAttribute("", "row-spacing", "row-spacing", "CDATA", Integer.toString(obj.getRowSpacing()));

		tmp = obj.getColumnLayout();
		if (tmp != null)
			att.addAttribute("", "column-layout", "column-layout", "CDATA", tmp);
	}

	/**
	 * Empty hooks, so a subclass can add content between the start and end tags.
	 */
	public void outputChild(ISAXOut out, PageSetup obj) {
	}

	public void outputChildren(ISAXOut out, PageSetup obj) {
	}

}
