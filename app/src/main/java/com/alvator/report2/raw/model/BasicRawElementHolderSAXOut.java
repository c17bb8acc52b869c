/*
 * Writes a BasicRawElementHolder back out as SAX events: the element opens with its inherited
 * attributes plus an optional "fill" attribute, then writes the inherited children and finally the
 * holder's contained raw elements before the element is closed.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BasicRawElementHolderSAXOut extends RawModelElementSAXOut {
	public String getTagName() { return "basic-element-holder"; }

	public void output(ISAXOut out, IBean bean) {
		BasicRawElementHolder rawElementHolder = (BasicRawElementHolder)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(rawElementHolder, attrs);
		out.startElement(bean.getTagName(), attrs);
		outputChild(out, rawElementHolder);
		outputChildren(out, rawElementHolder);
		out.endElement(bean.getTagName());
	}

	/**
	 * Follows the same sequence as the method above, but uses a caller-chosen element name instead
	 * of bean.getTagName().
	 */
	public void output(ISAXOut out, IBean bean, String tagName) {
		BasicRawElementHolder rawElementHolder = (BasicRawElementHolder)bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(rawElementHolder, attrs);
		out.startElement(tagName, attrs);
		outputChild(out, rawElementHolder);
		outputChildren(out, rawElementHolder);
		out.endElement(tagName);
	}

	/**
	 * The fill value sits at local property slot getIndexOffset() + 0. Null means unset and writes
	 * no attribute; otherwise the value becomes "Yes" or "No", which BasicRawElementHolderSAX
	 * reads back as TRUE and FALSE.
	 */
	public void buildAttributes(BasicRawElementHolder basicRawElementHolder, AttributesImpl attrs) {
		String aStr = "fill";
		Boolean fill = (Boolean)basicRawElementHolder.getLocalPropertyValue(BasicRawElementHolder.getIndexOffset() + 0);
		if (fill != null)
			attrs.addAttribute("", aStr, aStr, "CDATA", fill.booleanValue() ? "Yes" : "No");
		super.buildAttributes(basicRawElementHolder, attrs);
	}

	public void outputChild(ISAXOut out, BasicRawElementHolder basicRawElementHolder) {
		super.outputChild(out, basicRawElementHolder);
	}

	public void outputChildren(ISAXOut out, BasicRawElementHolder basicRawElementHolder) {
		super.outputChildren(out, basicRawElementHolder);
		// Contained elements come after the inherited children, each written by out.output from
		// the holder's iterator.
		out.output(basicRawElementHolder.getRawElementIterator());
	}
}
