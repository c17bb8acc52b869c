/*
 * Writes a GroupHeader as SAX events. buildAttributes collects the header's own attributes, then
 * the base part's. output opens the element under the bean's tag or a caller-given name, writes
 * child and children content through BodyPartSAXOut, and closes it.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX output formatter for the GroupHeader custom class.
 */
public class GroupHeaderSAXOut
		extends BodyPartSAXOut {
	// Interface Members ================================================================
	@Override public String getTagName() { return "group-header"; }
	@Override public void output(ISAXOut out, IBean bean) {
		GroupHeader h;
		AttributesImpl attrs;
		h = (GroupHeader)bean;
		attrs = new AttributesImpl();
		buildAttributes(h, attrs);
		out.startElement(bean.getTagName(), attrs);
		outputChild(out, h);
		outputChildren(out, h);
		out.endElement(bean.getTagName());
	}
	@Override public void output(ISAXOut out, IBean bean, String name) {
		GroupHeader h;
		AttributesImpl attrs;
		h = (GroupHeader)bean;
		attrs = new AttributesImpl();
		buildAttributes(h, attrs);
		out.startElement(name, attrs);
		outputChild(out, h);
		outputChildren(out, h);
		out.endElement(name);
	}
	// Public Members ===================================================================
	public void buildAttributes(GroupHeader o, AttributesImpl attrs) {
		String name, value;
		name = "Table_of_Contents";
		// Booleans go out as "Yes" or "No", which GroupHeaderSAX's exact "Yes" test reads back
		// correctly.
		attrs.addAttribute("", name, name, "CDATA", o.isTableOfContents() ? "Yes" : "No");
		// The title is left out when null, and GroupHeaderSAX reads an absent title back as null.
		value = o.getTOCTitle();
		if (value != null) {
			name = "TOC_Title";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		name = "Repeat_Section";
		attrs.addAttribute("", name, name, "CDATA", o.isRepeatSection() ? "Yes" : "No");
		name = "TOC_Level";
		// The level is written as a plain integer, so reading it back takes the first parse in
		// GroupHeaderSAX: a level of 240 returns as 240, not as points.
		attrs.addAttribute("", name, name, "CDATA", Integer.toString(o.getTOCLevel()));
		super.buildAttributes(o, attrs);
	}
	public void outputChild(ISAXOut out, GroupHeader o) { super.outputChild(out, o); }
	public void outputChildren(ISAXOut out, GroupHeader o) { super.outputChildren(out, o); }
}
