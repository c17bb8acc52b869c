/*
 * Writes a Column bean as one SAX element. It carries Width and SpaceAfter attributes and contains
 * the base-class child output followed by the column's body parts, which are passed to the sink as
 * an iterator. The element name is either the bean's tag or one given by the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ColumnSAXOut extends LogicalModelElementSAXOut {

	public String getTagName() {
		return "column";
	}
	public void output(ISAXOut out, IBean bean) {
		Column b = (Column) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(bean.getTagName(), attrs);

		outputChild(out, b);
		outputChildren(out, b);

		out.endElement(bean.getTagName());
	}
	public void output(ISAXOut out, IBean bean, String name) {
		Column b = (Column) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(b, attrs);

		out.startElement(name, attrs);

		outputChild(out, b);
		outputChildren(out, b);

		out.endElement(name);
	}
	public void buildAttributes(Column b, AttributesImpl attrs) {
		// Values are written as plain integers, so a width read as "12pt" is written back as 240.
		attrs.addAttribute("", "Width", "Width", "CDATA", Integer.toString(b.getWidth()));
		attrs.addAttribute("", "SpaceAfter", "SpaceAfter", "CDATA", Integer.toString(b.getSpaceAfter()));
		super.buildAttributes(b, attrs);
	}
	public void outputChild(ISAXOut out, Column b) {
		super.outputChild(out, b);
	}
	public void outputChildren(ISAXOut out, Column b) {
		super.outputChildren(out, b);
		out.output(b.getBodyPartIterator());
	}
}
