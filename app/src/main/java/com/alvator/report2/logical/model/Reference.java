/*
 * A report element that carries an optional title and reference id. It copies them along with its
 * inherited state in three ways: as attributes onto a JDOM element, into a shallow copy, and into
 * a new instance through deepCopy.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Reference extends LogicalElement implements IBean
{
	// Static

	public static boolean isHidden(String name)
	{
		return false;
	}

	public String getTagName()
	{
		return "reference";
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
		// A null title or id is skipped rather than written, and the inherited attributes are set
		// after these two.
		if (m_Title != null)
		{
			dstOwner.setAttribute("Title", m_Title);
		}
		if (m_RefId != null)
		{
			dstOwner.setAttribute("RefId", m_RefId);
		}

		super.copyAttrs(dstOwner);
	}

	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException
	{
		Reference copy = (Reference) super.shallowCopy();

		copy.m_Title                     = m_Title;
		copy.m_RefId                     = m_RefId;

		return copy;
	}

	// Attributes

	public String getTitle()
	{
		return m_Title;
	}
	public void setTitle(String title)
	{
		m_Title = title;
	}

	public String getRefId()
	{
		return m_RefId;
	}
	public void setRefId(String refId)
	{
		m_RefId = refId;
	}

	// Data

	protected String m_Title;
	protected String m_RefId;

	// Cloning

	public Reference deepCopy()
	{
		Reference answer = new Reference();

		// copyInto runs the superclass copy first and then sets the two strings, so the result
		// holds the same string values as this reference.
		copyInto(answer);

		return answer;
	}

	protected void copyInto(Reference dstOwner)
	{
		super.copyInto(dstOwner);

		dstOwner.m_Title = m_Title;
		dstOwner.m_RefId = m_RefId;
	}
}
