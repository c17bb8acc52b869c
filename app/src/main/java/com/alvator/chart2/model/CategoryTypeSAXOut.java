/*
 * Writes a CategoryType as SAX events in the form CategoryTypeSAX reads: attributes, the opening
 * element, single children, repeating interval markers, then the closing element. The two output
 * overloads run the same sequence and differ only in where the element name comes from.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CategoryTypeSAXOut extends ChartTypeSAXOut {
	/*
	 * Returns scheme name
	 */
	public String getTagName() {
		return "category";
	}

	public void output(ISAXOut saxOut, IBean bean) {
		CategoryType type = (CategoryType) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(type, attrs);
		saxOut.startElement(bean.getTagName(), attrs);
		outputChild(saxOut, type);
		outputChildren(saxOut, type);
		saxOut.endElement(bean.getTagName());
	}

	public void output(ISAXOut saxOut, IBean bean, String tagName) {
		CategoryType type = (CategoryType) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(type, attrs);
		saxOut.startElement(tagName, attrs);
		outputChild(saxOut, type);
		outputChildren(saxOut, type);
		saxOut.endElement(tagName);
	}

	public void buildAttributes(CategoryType type, AttributesImpl attrs) {
		// Booleans go out as "Yes" or "No", the only spelling the parser reads back as true or
		// false; these attributes are added before the base class's.
		attrs.addAttribute("", "inverted", "inverted", "CDATA", type.isInverted() ? "Yes" : "No");
		attrs.addAttribute("", "retain-key-order", "retain-key-order", "CDATA", type.isRetainKeyOrder() ? "Yes" : "No");
		super.buildAttributes(type, attrs);
	}

	public void outputChild(ISAXOut saxOut, CategoryType type) {
		// Base-class children come first, then this type's single children under the tag names the
		// parser matches.
		super.outputChild(saxOut, type);
		saxOut.output(type.getGroupOnSource(), "group-on-source");
		saxOut.output(type.getKeySource(), "key-source");
		saxOut.output(type.getValueSource(), "value-sources");
		saxOut.output(type.getCategoryUi(), "category-ui");
	}

	public void outputChildren(ISAXOut saxOut, CategoryType type) {
		super.outputChildren(saxOut, type);
		// Interval markers are written after all single children, in list order.
		saxOut.output(type.getIntervalMarkerIterator());
	}
}
