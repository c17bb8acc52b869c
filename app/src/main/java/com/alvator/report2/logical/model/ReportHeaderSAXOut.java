/*
 * Writes a ReportHeader as a SAX element. The table-of-contents attributes are added before the
 * inherited ones, followed by the start tag, the inherited child and children output, and the end
 * tag. Both output methods share this order and differ only in the element name.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class ReportHeaderSAXOut extends BodyPartSAXOut
{
	// SAXOut interface

	@Override
	public String getTagName()
	{
		return "report-header";
	}

	@Override
	public void output(ISAXOut factory, IBean bean)
	{
		ReportHeader target = (ReportHeader) bean;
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
		ReportHeader target = (ReportHeader) bean;
		AttributesImpl attrs = new AttributesImpl();

		buildAttributes(target, attrs);
		factory.startElement(tag, attrs);
		outputChild(factory, target);
		outputChildren(factory, target);
		factory.endElement(tag);
	}

	// Internal

	public void buildAttributes(ReportHeader target, AttributesImpl attrs)
	{
		String name;
		String value;

		// The flag and level are always present and the title only when set. The level is written
		// as a plain integer, so a header read from "3pt" is written back as "60".
		name = "Table_of_Contents";
		attrs.addAttribute("", name, name, "CDATA",
			target.isTableOfContents() ? "Yes"
			                           : "No");
		if ((value = target.getTOCTitle()) != null)
		{
			name = "TOC_Title";
			attrs.addAttribute("", name, name, "CDATA", value);
		}
		name = "TOC_Level";
		attrs.addAttribute("", name, name, "CDATA",
			Integer.toString(target.getTOCLevel()));

		super.buildAttributes(target, attrs);
	}

	public void outputChild(ISAXOut factory, ReportHeader target)
	{
		super.outputChild(factory, target);
	}

	public void outputChildren(ISAXOut factory, ReportHeader target)
	{
		super.outputChildren(factory, target);
	}
}
