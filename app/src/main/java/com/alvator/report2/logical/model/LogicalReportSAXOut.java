/*
 * Writes a LogicalReport as SAX events, the reverse of what LogicalReportSAX reads. Each output
 * overload collects the report's own fields as attributes, opens the element, calls outputChild
 * and then outputChildren, and closes the element. The two overloads differ only in the element
 * name: one takes it from the bean, the other from the caller. outputChildren writes page setups
 * inside "layout-master-set", parameters inside "parameters", and then the page sequences with no
 * wrapper.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import java.util.Iterator;
import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Convenience class for wrapping LogicalReport SAX bean output.  Sub-types
 * may add their own namespaces and/or elements.
 */
public class LogicalReportSAXOut implements IBeanSAXOut
{
	/* (non-Javadoc)
	 * @see com.alvator.sax.IBeanSAXOut#getTagName()
	 */
	public String getTagName()
	{
		// This matches the tag LogicalReportSAX expects by default, so written output can be
		// parsed back.
		return "report";
	}

	/* (non-Javadoc)
	 * @see com.alvator.sax.IBeanSAXOut#output(com.alvator.sax.ISAXOut, com.alvator.sax.IBean)
	 */
	public void output(ISAXOut out, IBean bean)
	{
		// A bean that is not a LogicalReport throws ClassCastException here, before any event is
		// sent.
		LogicalReport o = (LogicalReport) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(o, attrs);
		out.startElement(bean.getTagName(), attrs);
		// outputChild does nothing in this class, so only outputChildren adds content after the
		// start tag.
		outputChild(out, o);
		outputChildren(out, o);
		out.endElement(bean.getTagName());
	}

	/* (non-Javadoc)
	 * @see com.alvator.sax.IBeanSAXOut#output(com.alvator.sax.ISAXOut, com.alvator.sax.IBean, java.lang.String)
	 */
	public void output(ISAXOut out, IBean bean, String tag)
	{
		LogicalReport o = (LogicalReport) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(o, attrs);
		out.startElement(tag, attrs);
		outputChild(out, o);
		outputChildren(out, o);
		out.endElement(tag);
	}

	/**
	 * @param o LogicalReport to output
	 * @param attrs Attributes to fill from the LogicalReport
	 */
	public void buildAttributes(LogicalReport o, AttributesImpl attrs)
	{
		String s0 = o.getPhase();
		if (s0 != null) {
			String anAttrName = "Phase";
			attrs.addAttribute("", anAttrName, anAttrName, "CDATA", s0);
		}
		String s1 = o.getCaption();
		if (s1 != null) {
			String anAttrName = "Caption";
			attrs.addAttribute("", anAttrName, anAttrName, "CDATA", s1);
		}
		String s2 = o.getModelName();
		if (s2 != null) {
			String anAttrName = "Model_Name";
			attrs.addAttribute("", anAttrName, anAttrName, "CDATA", s2);
		}
		String s3 = o.getName();
		if (s3 != null) {
			String anAttrName = "Name";
			attrs.addAttribute("", anAttrName, anAttrName, "CDATA", s3);
		}
		// Locale.toString writes the locale in a form such as en_US.
		String seven = "Locale";
		Locale l = o.getLocale();
		if (l != null)
			attrs.addAttribute("", seven, seven, "CDATA", l.toString());
		String s5 = o.getRecordSource();
		if (s5 != null) {
			String anAttrName = "Record_Source";
			attrs.addAttribute("", anAttrName, anAttrName, "CDATA", s5);
		}
		String s6 = o.getPageHeaderFlags();
		if (s6 != null) {
			String anAttrName = "Page_Header";
			attrs.addAttribute("", anAttrName, anAttrName, "CDATA", s6);
		}
		String s7 = o.getPageFooterFlags();
		if (s7 != null) {
			String anAttrName = "Page_Footer";
			attrs.addAttribute("", anAttrName, anAttrName, "CDATA", s7);
		}
		// Width and RecordCount are always written, even when they are 0, as plain integers; a
		// width of 2880 becomes "2880". The "pt" suffix handled on input is never written.
		String seven7 = "Width";
		attrs.addAttribute("", seven7, seven7, "CDATA", Integer
				.toString(o.getWidth()));
		String eleven = "RecordCount";
		attrs.addAttribute("", eleven, eleven, "CDATA", Integer.toString(o.getRecordCount()));
		String eight = "base";
		String i18 = o.getXmlBase();
		// The XML namespace URI and the qualified name "xml:base" match the "xml:base" attribute
		// that LogicalReportSAX reads.
		if (i18 != null)
			attrs.addAttribute("http://www.w3.org/XML/1998/namespace", eight, "xml:" + eight,
					"CDATA", i18);
	}

	/**
	 * @param out ISAXOut to use to output this instance
	 * @param o LogicalReport to output
	 */
	public void outputChild(ISAXOut out, LogicalReport o)
	{
	}

	/**
	 * @param out ISAXOut to use to output this instance
	 * @param o LogicalReport to output
	 */
	public void outputChildren(ISAXOut out, LogicalReport o)
	{
		// Both wrapper elements are written even when the report has no page setups or parameters.
		// Their contents come from HashMap values, so their order is not fixed.
		out.startElement("layout-master-set", new AttributesImpl());
		Iterator ps = o.getPageSetupIterator();
		out.output(ps);
		out.endElement("layout-master-set");
		out.startElement("parameters", new AttributesImpl());
		ps = o.getParameterIterator();
		out.output(ps);
		out.endElement("parameters");
		// Page sequences go directly under the report element, in list order.
		ps = o.getPageSequenceIterator();
		out.output(ps);
	}
}
