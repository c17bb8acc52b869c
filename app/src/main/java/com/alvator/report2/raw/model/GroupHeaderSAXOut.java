/*
 * Writes a GroupHeader bean as one SAX element. buildAttributes turns the header's local repeat
 * and keep-with-next properties into Yes/No attributes, then appends the inherited
 * TOCElementHolderSAXOut attributes. The element is then opened, filled by the inherited child
 * output and closed.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class GroupHeaderSAXOut extends TOCElementHolderSAXOut {
	public String getTagName() {
	    return "group-header";
	}
	/**
	 * Takes the element name from the bean itself; the overload below takes it from the caller and
	 * otherwise works the same way.
	 */
	public void output(ISAXOut out, IBean b) {
		GroupHeader group_header = (GroupHeader)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(group_header, attrs);	
		out.startElement(b.getTagName(), attrs);
		outputChild(out, group_header);
		outputChildren(out, group_header);
		out.endElement(b.getTagName());
	}
	public void output(ISAXOut out, IBean b, String tag) {
		GroupHeader group_header = (GroupHeader)b;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(group_header, attrs);	
		out.startElement(tag, attrs);
		outputChild(out, group_header);
		outputChildren(out, group_header);
		out.endElement(tag);
	}
	public void buildAttributes(GroupHeader group_header, AttributesImpl attrs) {
		// repeat
		{
			String tag = "repeat";
			// The slot is the class offset plus zero, so with an offset of 4, repeat reads slot 4
			// and keep-with-next reads slot 5. A null value leaves the attribute out.
			Boolean value = (Boolean) group_header.getLocalPropertyValue(GroupHeader.getIndexOffset() + 0x1 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value.booleanValue() ? "Yes" : "No");
			}
		}
		// keep-with-next
		{
			String tag = "keep-with-next";
			Boolean value = (Boolean) group_header.getLocalPropertyValue(GroupHeader.getIndexOffset() + 0x2 - 1);
			if (value != null) {
				attrs.addAttribute("", tag, tag, "CDATA", value.booleanValue() ? "Yes" : "No");
			}
		}
		super.buildAttributes(group_header, attrs);
	}
	public void outputChild(ISAXOut out, GroupHeader b) {
		super.outputChild(out, b);
	}
	public void outputChildren(ISAXOut out, GroupHeader b) {
		super.outputChildren(out, b);
	}
}
