/*
 * Writes a Table as a SAX element whose attribute names are the ones TableSAX reads, with its
 * header, body and footer written as nested elements. Table attributes are added before the
 * superclass's, and the sections follow what RawElementSAXOut writes as child content.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TableSAXOut extends RawElementSAXOut {

	public String getTagName() { return "table"; }

	public void output(ISAXOut out, IBean bean) {
		Table t = (Table) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(t, atts);
		out.startElement(bean.getTagName(), atts);
		outputChild(out, t);
		outputChildren(out, t);
		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String name) {
		Table t = (Table) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(t, atts);
		out.startElement(name, atts);
		outputChild(out, t);
		outputChildren(out, t);
		out.endElement(name);
	}


	public void buildAttributes(Table t, AttributesImpl atts) {
                String name = "display-table";
		// The four table properties come from consecutive indexes starting at
		// Table.getIndexOffset(); with an offset of 10, display-table is 10 and datarange 13. A
		// null value writes no attribute, and booleans become "Yes" or "No", which TableSAX reads
		// back.
		Boolean b = (Boolean) t.getLocalPropertyValue(Table.getIndexOffset()+1-1);
		if (b != null) {
			String v = b.booleanValue() ? "Yes" : "No";
			atts.addAttribute("", name, name, "CDATA", v);
		}
                name = "keep-together";
		b = (Boolean) t.getLocalPropertyValue(Table.getIndexOffset()+2-1);
		if (b != null) {
			String v = b.booleanValue() ? "Yes" : "No";
			atts.addAttribute("", name, name, "CDATA", v);
		}
                name = "cache";
		String s = (String) t.getLocalPropertyValue(Table.getIndexOffset()+3-1);
		if (s != null) {
			atts.addAttribute("", name, name, "CDATA", s);
		}
                name = "datarange";
		s = (String) t.getLocalPropertyValue(Table.getIndexOffset()+4-1);
		if (s != null) {
			atts.addAttribute("", name, name, "CDATA", s);
		}
		super.buildAttributes(t, atts);
	}

	public void outputChild(ISAXOut out, Table t) {
		super.outputChild(out, t);
		// These fixed names match the tags TableSAX dispatches on when reading.
		out.output(t.getHeader(), "table-header");
		out.output(t.getBody(), "table-body");
		out.output(t.getFooter(), "table-footer");

		} 

	public void outputChildren(ISAXOut out, Table t) {	
		super.outputChildren(out, t);
	}
}
