/*
 * Writes a PageBreak as a page-break element, or under the caller's tag name. Its name, position
 * and reset-page-count attributes come ahead of those from RawModelElementSAXOut, and it adds no
 * child content of its own.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PageBreakSAXOut extends RawModelElementSAXOut {
	public static final String TAG = "page-break";
	public String getTagName() {
		return TAG;
	}

	public void output(ISAXOut s, IBean o) {
		PageBreak pageBreak = (PageBreak) o;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(pageBreak, a);
		s.startElement(o.getTagName(), a);
		outputChild(s, pageBreak);
		outputChildren(s, pageBreak);
		s.endElement(o.getTagName());
	}

	public void output(ISAXOut s, IBean o, String tagName) {
		PageBreak pageBreak = (PageBreak) o;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(pageBreak, a);
		s.startElement(tagName, a);
		outputChild(s, pageBreak);
		outputChildren(s, pageBreak);
		s.endElement(tagName);
	}

	public void buildAttributes(PageBreak o, AttributesImpl a) {
		String value, name;
		Integer position;
		Boolean resetPageCount;
		// Reads the local values rather than getName or getPosition, so defaults resolved from
		// styles are never written and remain defaults when read back. getLocalPropertyValue is
		// protected but reachable because both classes share a package. Each global index is the
		// offset plus the one-based constant minus one; for example, position is the offset plus
		// 1.
		if ((value = (String) o.getLocalPropertyValue(PageBreak.getIndexOffset() + PageBreak.PROPERTY_NAME - 1)) != null)
			a.addAttribute("", name = "name", name, "CDATA", value);
		if ((position = (Integer) o.getLocalPropertyValue(PageBreak.getIndexOffset() + PageBreak.PROPERTY_POSITION - 1)) != null)
			a.addAttribute("", name = "position", name, "CDATA", position.toString());
		if ((resetPageCount = (Boolean) o.getLocalPropertyValue(PageBreak.getIndexOffset() + PageBreak.PROPERTY_RESET_PAGE_COUNT - 1)) != null)
			a.addAttribute("", name = "reset-page-count", name, "CDATA", resetPageCount.booleanValue() ? "Yes" : "No");
		super.buildAttributes(o, a);
	}

	public void outputChild(ISAXOut s, PageBreak o) {
		super.outputChild(s, o);
	}

	public void outputChildren(ISAXOut s, PageBreak o) {
		super.outputChildren(s, o);
	}
}
