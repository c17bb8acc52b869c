/*
 * Writes a TableBody out as a SAX element. TableSectionSAXOut builds the attributes, then the
 * start tag is emitted, then the single child and the children, then the matching end tag. One
 * output overload takes the element name from the bean; the other takes a tag from the caller.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TableBodySAXOut extends TableSectionSAXOut {

	public String getTagName() { return "table-body"; }

	public void output(ISAXOut out, IBean bean) {
		
		TableBody tableBody = (TableBody)bean;
		AttributesImpl atts = new AttributesImpl();

		buildAttributes(tableBody, atts);		
		out.startElement(bean.getTagName(), atts);
		outputChild(out, tableBody);
		outputChildren(out, tableBody);
		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag) {
		
		TableBody tableBody = (TableBody)bean;
		AttributesImpl atts = new AttributesImpl();

		buildAttributes(tableBody, atts);		
		// The same tag goes to startElement and endElement, so the output stays balanced whatever
		// name the caller chooses.
		out.startElement(tag, atts);
		outputChild(out, tableBody);
		outputChildren(out, tableBody);
		out.endElement(tag);
	}

	public void buildAttributes(TableBody tableBody, AttributesImpl atts) {
		super.buildAttributes(tableBody, atts);              
	}

	public void outputChild(ISAXOut out, TableBody tableBody) {
		super.outputChild(out, tableBody);              
	}

	public void outputChildren(ISAXOut out, TableBody tableBody) {
		super.outputChildren(out, tableBody);              
	}
}
