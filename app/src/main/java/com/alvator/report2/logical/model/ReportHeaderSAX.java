/*
 * Builds a ReportHeader from SAX events. The first start event named after the handler's tag reads
 * the table-of-contents attributes, and other events go to the superclass.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class ReportHeaderSAX extends BodyPartSAX
{
	// Lifecycle

	public ReportHeaderSAX()
	{
		this("report-header");
	}
	public ReportHeaderSAX(String tag)
	{
		m_Tag = tag;

		setReportHeader(new ReportHeader());
	}

	public String getTag()
	{
		return m_Tag;
	}

	// SAX

	protected void setReportHeader(ReportHeader reportHeader)
	{
		m_ReportHeader = reportHeader;
		setBodyPart(m_ReportHeader);
	}

	public Object getObject()
	{
		return m_ReportHeader;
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

		if ((value = attrs.getValue("Table_of_Contents")) != null)
		{
			m_ReportHeader.setTableOfContents("Yes".equals(value));
		}
		// A missing title attribute sets the title to null.
		m_ReportHeader.setTOCTitle(attrs.getValue("TOC_Title"));
		if ((value = attrs.getValue("TOC_Level")) != null)
		{
			// A plain integer is taken as is. A value ending in "pt" has the suffix removed and is
			// multiplied by 20, so "3pt" gives 60. Any other unreadable value leaves the level at
			// 0, and only a failed "pt" value is logged.
			int level = 0;
			try
			{
				level = Integer.parseInt(value);
			}
			catch (NumberFormatException nfe)
			{
				if (value.endsWith("pt"))
				{
					String token = value.substring(0, value.length() - 2).trim();
					try
					{
						level = Integer.parseInt(token) * 20;
					}
					catch (NumberFormatException nfe2)
					{
						m_Log.error("Can't process TOCLevel : " +
							attrs.getValue("TOC_Level"));
					}
				}
			}
			// Reached whether or not parsing succeeded, so a present but unreadable value sets the
			// level to 0, while an absent attribute leaves it unchanged.
			m_ReportHeader.setTOCLevel(level);
		}

		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		super.doEnd(name);
	}

	// Data

	protected ReportHeader m_ReportHeader;
	private String         m_Tag;
}
