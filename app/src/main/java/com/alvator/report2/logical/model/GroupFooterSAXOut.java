/*
 * Writes a GroupFooter back out as SAX events. output builds the attribute list, opens the
 * element, emits the base child and children content, then closes it, reproducing what
 * GroupFooterSAX reads.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX output formatter for the GroupFooter custom class.
 */
public class GroupFooterSAXOut
		extends BodyPartSAXOut {
	// Interface Members ================================================================
	@Override public String getTagName() { return "group-footer"; }
	@Override public void output(ISAXOut out, IBean bean) {
		GroupFooter o;
		AttributesImpl attrs;
		o = (GroupFooter)bean;
		attrs = new AttributesImpl();
		buildAttributes(o, attrs);
		out.startElement(bean.getTagName(), attrs);
		outputChild(out, o);
		outputChildren(out, o);
		out.endElement(bean.getTagName());
	}
	/**
	 * This follows the same sequence as the one-argument form, but the caller names the element,
	 * matching a GroupFooterSAX built with a custom tag.
	 */
	@Override public void output(ISAXOut out, IBean bean, String name) {
		GroupFooter o;
		AttributesImpl attrs;
		o = (GroupFooter)bean;
		attrs = new AttributesImpl();
		buildAttributes(o, attrs);
		out.startElement(name, attrs);
		outputChild(out, o);
		outputChildren(out, o);
		out.endElement(name);
	}
	// Public Members ===================================================================
	public void buildAttributes(GroupFooter o, AttributesImpl attrs) {
		String name;
		name = "Table_of_Contents";
		// The flag is always written as "Yes" or "No", so the reader's exact "Yes" test restores
		// it.
		attrs.addAttribute("", name, name, "CDATA", o.isTableOfContents() ? "Yes" : "No");
		super.buildAttributes(o, attrs);
	}
	public void outputChild(ISAXOut out, GroupFooter o) { super.outputChild(out, o); }
	public void outputChildren(ISAXOut out, GroupFooter o) { super.outputChildren(out, o); }
}
