/*
 * Writes a ReportFooter as a SAX element in a fixed order: attributes (the table-of-contents flag,
 * then the inherited ones), start tag, inherited child and children output, and end tag. The two
 * output methods differ only in whether the element name comes from the bean or from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ReportFooterSAXOut extends BodyPartSAXOut
{
	// SAXOut interface

	@Override
	public String getTagName()
	{
		return "report-footer";
	}

	@Override
	public void output(ISAXOut factory, IBean bean)
	{
		ReportFooter target = (ReportFooter) bean;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(target, attrs);
		factory.startElement(bean.getTagName(), attrs);
		outputChild(factory, target);
		outputChildren(factory, target);
		factory.endElement(bean.getTagName());
	}

	@Override
	public void output(ISAXOut factory, IBean bean, String tag)
	{
		ReportFooter target = (ReportFooter) bean;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(target, attrs);
		factory.startElement(tag, attrs);
		outputChild(factory, target);
		outputChildren(factory, target);
		factory.endElement(tag);
	}

	// Internal

	public void buildAttributes(ReportFooter target, AttributesImpl attrs)
	{
		String name;

		// Always added, even when false. ReportFooterSAX reads both "No" and a missing attribute
		// as false, so the round trip gives the same value either way.
		name = "Table_of_Contents";
		attrs.addAttribute("", name, name, "CDATA",
			target.isTableOfContents() ? "Yes"
			                           : "No");

		super.buildAttributes(target, attrs);
	}

	public void outputChild(ISAXOut factory, ReportFooter target)
	{
		super.outputChild(factory, target);
	}

	public void outputChildren(ISAXOut factory, ReportFooter target)
	{
		super.outputChildren(factory, target);
	}
}
