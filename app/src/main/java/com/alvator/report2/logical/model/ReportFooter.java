/*
 * A body part that adds a single table-of-contents flag and carries it, together with the
 * inherited state, through attribute export, shallow copy and deep copy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class ReportFooter extends BodyPart implements IBean
{
	// Static

	public static boolean isHidden(String name)
	{
		return false;
	}

	public String getTagName()
	{
		return "report-footer";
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
		// The flag is always written, as "Yes" or "No", so a false value still appears on the
		// element.
		dstOwner.setAttribute("Table_of_Contents", m_TableOfContents ? "Yes" : "No");

		super.copyAttrs(dstOwner);
	}

	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		ReportFooter copy = (ReportFooter) super.shallowCopy();

		copy.m_TableOfContents = m_TableOfContents;

		return copy;
	}

	// Attributes

	public boolean isTableOfContents()
	{
		return m_TableOfContents;
	}
	public void setTableOfContents(boolean value)
	{
		m_TableOfContents = value;
	}

	// Data

	protected boolean m_TableOfContents;

	// Cloning

	public ReportFooter deepCopy()
	{
		// A new instance is filled by copyInto, which sets the superclass fields first and then
		// the flag.
		ReportFooter answer = new ReportFooter();

		copyInto(answer);

		return answer;
	}

	protected void copyInto(ReportFooter dstOwner)
	{
		super.copyInto(dstOwner);

		dstOwner.m_TableOfContents = m_TableOfContents;
	}
}
