/*
 * Writes a TableHeader as one SAX element. Attributes are gathered first because startElement
 * takes them, then outputChild and outputChildren write content before the element is closed, all
 * through TableSectionSAXOut.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TableHeaderSAXOut extends TableSectionSAXOut {

	public String getTagName() { return "table-header"; }

	public void output(ISAXOut out, IBean bean) {
		TableHeader bf = (TableHeader) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(bf, atts);
		out.startElement(bean.getTagName(), atts);
		outputChild(out, bf);
		outputChildren(out, bf);
		out.endElement(bean.getTagName());
	}

	/**
	 * Same steps as the other overload, but the element is named by the caller rather than by the
	 * bean's tag name; a bean that is not a TableHeader fails at the cast.
	 */
	public void output(ISAXOut out, IBean bean, String name) {
		TableHeader bf = (TableHeader) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(bf, atts);
		out.startElement(name, atts);
		outputChild(out, bf);
		outputChildren(out, bf);
		out.endElement(name);
	}


	public void buildAttributes(TableHeader bf, AttributesImpl atts) {
		super.buildAttributes(bf, atts);
	}

	public void outputChild(ISAXOut out, TableHeader bf) {
		super.outputChild(out, bf);
		} 

	public void outputChildren(ISAXOut out, TableHeader bf) {	
		super.outputChildren(out, bf);
	}
}
