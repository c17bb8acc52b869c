/*
 * Writes a TableFooter as one SAX element. Attributes are gathered first because startElement
 * takes them, then outputChild and outputChildren write content before the element is closed, all
 * through TableSectionSAXOut.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TableFooterSAXOut extends TableSectionSAXOut {

	public String getTagName() { return "table-footer"; }

	public void output(ISAXOut out, IBean bean) {
		TableFooter bf = (TableFooter) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(bf, atts);
		out.startElement(bean.getTagName(), atts);
		outputChild(out, bf);
		outputChildren(out, bf);
		out.endElement(bean.getTagName());
	}

	/**
	 * Same steps as the other overload, but the element is named by the caller rather than by the
	 * bean's tag name; a bean that is not a TableFooter fails at the cast.
	 */
	public void output(ISAXOut out, IBean bean, String name) {
		TableFooter bf = (TableFooter) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(bf, atts);
		out.startElement(name, atts);
		outputChild(out, bf);
		outputChildren(out, bf);
		out.endElement(name);
	}


	public void buildAttributes(TableFooter bf, AttributesImpl atts) {
		super.buildAttributes(bf, atts);
	}

	public void outputChild(ISAXOut out, TableFooter bf) {
		super.outputChild(out, bf);
		} 

	public void outputChildren(ISAXOut out, TableFooter bf) {	
		super.outputChildren(out, bf);
	}
}
