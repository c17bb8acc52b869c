/*
 * Writes a Group as one SAX element whose attributes come from six consecutive local property
 * slots, followed by its group header and footer as nested elements under fixed tag names. Strings
 * are written as they stand and Booleans as Yes or No, the words GroupSAX reads back, and a null
 * property is left out. outputChildren writes nothing, so the header and footer are the only
 * nested content.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class GroupSAXOut implements IBeanSAXOut {
	public String getTagName() {
	    return "group";
	}
	public void output(ISAXOut out, IBean b) {
		Group group = (Group)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(group, attrs);	
		// Uses the bean's own tag name, while the overload below lets the caller choose the
		// element name.
		out.startElement(b.getTagName(), attrs);
		outputChild(out, group);
		outputChildren(out, group);
		out.endElement(b.getTagName());
	}
	public void output(ISAXOut out, IBean b, String tag) {
		Group group = (Group)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(group, attrs);	
		out.startElement(tag, attrs);
		outputChild(out, group);
		outputChildren(out, group);
		out.endElement(tag);
	}
	public void buildAttributes(Group group, AttributesImpl attrs) {
		// field
		{
			String tag = "field";
			// Slots run upward from the class offset. With an offset of 10, field is slot 10,
			// sort-order is 11, the two visibility flags are 12 and 13, group-on is 14 and
			// group-data is 15.
			String value = (String) group.getLocalPropertyValue(Group.getIndexOffset() + 0x1 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value);
			}
		}
		// sort-order
		{
			String tag = "sort-order";
			String value = (String) group.getLocalPropertyValue(Group.getIndexOffset() + 0x2 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value);
			}
		}
		// group-header-visible
		{
			String tag = "group-header-visible";
			Boolean value = (Boolean) group.getLocalPropertyValue(Group.getIndexOffset() + 0x3 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value.booleanValue() ? "Yes" : "No");
			}
		}
		// group-footer-visible
		{
			String tag = "group-footer-visible";
			Boolean value = (Boolean) group.getLocalPropertyValue(Group.getIndexOffset() + 0x4 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value.booleanValue() ? "Yes" : "No");
			}
		}
		// group-on
		{
			String tag = "group-on";
			String value = (String) group.getLocalPropertyValue(Group.getIndexOffset() + 0x5 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value);
			}
		}
		// group-data
		{
			String tag = "group-data";
			String value = (String) group.getLocalPropertyValue(Group.getIndexOffset() + 0x6 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value);
			}
		}
	}
	public void outputChild(ISAXOut out, Group b) {
		// The header is written before the footer, and each is passed to the output with an
		// explicit tag name.
		out.output(b.getGroupHeader(), "group-header");
		out.output(b.getGroupFooter(), "group-footer");
	}
	public void outputChildren(ISAXOut out, Group b) {
	}
}
