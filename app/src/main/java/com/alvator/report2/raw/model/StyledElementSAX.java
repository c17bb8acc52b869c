/*
 * Fills a StyledElement, which must be set through setStyledElement before parsing, from the
 * "style" attribute of its start tag. That goes through setStyleName, so it also trims the name
 * and re-resolves the cached style; other tags go to the base delegate.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public
class StyledElementSAX
	extends BasicSAXDelegate
{
	protected StyledElement m_StyledElement;

	protected void setStyledElement(StyledElement element)
	{ m_StyledElement = element; }

	public Object getObject()
	{ return m_StyledElement; }

	protected void doStart(String tag, Attributes attrs)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag))
		{ initAttributes(attrs); }
		else
		{ super.doStart(tag, attrs); }
	}

	protected void initAttributes(Attributes attrs)
	{
		//copy attributes into m_StyledElement
		m_StyledElement.setStyleName(attrs.getValue("style"));
		super.initAttributes(attrs);
	}

	protected void doEnd(String tag)
	{
	{ super.doEnd(tag); }
	}

	private String m_Tag;
}
