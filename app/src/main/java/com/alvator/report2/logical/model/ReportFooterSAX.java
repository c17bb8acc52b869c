/*
 * Builds a ReportFooter from SAX events. The first start event whose name equals the handler's tag
 * sets the table-of-contents flag, and later events go to the superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class ReportFooterSAX extends BodyPartSAX
{
	// Lifecycle

	public ReportFooterSAX()
	{
		this("report-footer");
	}
	public ReportFooterSAX(String tag)
	{
		m_Tag = tag;

		setReportFooter(new ReportFooter());
	}

	public String getTag()
	{
		return m_Tag;
	}

	// SAX

	protected void setReportFooter(ReportFooter reportFooter)
	{
		m_ReportFooter = reportFooter;
		setBodyPart(m_ReportFooter);
	}

	public Object getObject()
	{
		return m_ReportFooter;
	}

	// Overriding

	protected void doStart(String name, Attributes attrs)
	{
		if ((m_AttributesInitialized) || (!name.equals(m_Tag)))
		{
			super.doStart(name, attrs);
		}
		else
		{
			initAttributes(attrs);
		}
	}

	// Initializing

	protected void initAttributes(Attributes attrs)
	{
		String value;

		// The flag is touched only when the attribute is present. Any value other than exactly
		// "Yes", such as "yes" or "true", sets it false, and an absent attribute leaves the
		// default false.
		if ((value = attrs.getValue("Table_of_Contents")) != null)
		{
			m_ReportFooter.setTableOfContents("Yes".equals(value));
		}

		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		super.doEnd(name);
	}

	// Data

	protected ReportFooter m_ReportFooter;
	private String         m_Tag;
}
