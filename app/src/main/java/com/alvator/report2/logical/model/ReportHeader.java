/*
 * A body part that takes part in the table of contents. It holds whether it is listed, an optional
 * title and a level, and exposes them through the ITOCElement accessors. It carries these fields,
 * together with the inherited state, through attribute export, shallow copy and deep copy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class ReportHeader extends BodyPart implements IBean, ITOCElement
{
	// Static

	public static boolean isHidden(String name)
	{
		return false;
	}

	public String getTagName()
	{
		return "report-header";
	}

	// Lifecycle

	public void loaded()
	{
		super.loaded();
	}

	public void dispose()
	{
	}

	// Copying

	public void copyAttrs(Element dstOwner)
	{
		// The flag and the level are always written, and only the title is skipped when null. A
		// header without a title therefore still exports TOC_Level, as "0" if it was never set.
		dstOwner.setAttribute("Table_of_Contents", m_TableOfContents ? "Yes" : "No");
		if (m_TOCTitle != null)
		{
			dstOwner.setAttribute("TOC_Title", m_TOCTitle);
		}
		dstOwner.setAttribute("TOC_Level", Integer.toString(m_TOCLevel));

		super.copyAttrs(dstOwner);
	}

	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		ReportHeader copy = (ReportHeader) super.shallowCopy();

		copy.m_TableOfContents = m_TableOfContents;
		copy.m_TOCTitle        = m_TOCTitle;
		copy.m_TOCLevel        = m_TOCLevel;

		return copy;
	}

	// ITOCElement interface

	public boolean isTableOfContents()
	{
		return m_TableOfContents;
	}
	public void setTableOfContents(boolean value)
	{
		m_TableOfContents = value;
	}

	public String getTOCTitle()
	{
		return m_TOCTitle;
	}
	public void setTOCTitle(String value)
	{
		m_TOCTitle = value;
	}

	public int getTOCLevel()
	{
		return m_TOCLevel;
	}
	public void setTOCLevel(int value)
	{
		m_TOCLevel = value;
	}

	// Data

	protected boolean m_TableOfContents;
	protected String  m_TOCTitle;
	protected int     m_TOCLevel;

	// Cloning

	public ReportHeader deepCopy()
	{
		ReportHeader answer = new ReportHeader();

		copyInto(answer);

		return answer;
	}

	/**
	 * The superclass copy runs first, then the three table-of-contents fields are set on the
	 * target.
	 */
	protected void copyInto(ReportHeader dstOwner)
	{
		super.copyInto(dstOwner);

		dstOwner.m_TableOfContents = m_TableOfContents;
		dstOwner.m_TOCTitle        = m_TOCTitle;
		dstOwner.m_TOCLevel        = m_TOCLevel;
	}
}
