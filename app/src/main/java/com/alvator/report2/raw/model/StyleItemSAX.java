/*
 * Builds one StyleItem from XML. The first start tag matching the configured tag (default "item")
 * supplies the name and value attributes; every other start tag goes to the base delegate. The
 * caller collects the result through getObject.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public
class StyleItemSAX
	extends BasicSAXDelegate
{
	protected StyleItem m_StyleItem;

	public StyleItemSAX()
	{ this("item"); }

	public StyleItemSAX(String tag)
	{
		m_Tag = tag;
		setStyleItem(new StyleItem());
	}

	public String getTag()
	{ return m_Tag; }	

	protected void setStyleItem(StyleItem item)
	{ m_StyleItem = item; }

	public Object getObject()
	{ return m_StyleItem; }

	protected void doStart(String tag, Attributes attrs)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag))
		{ initAttributes(attrs); }
		else
		{ super.doStart(tag, attrs); }
	}

	protected void initAttributes(Attributes attrs)
	{
		//copy attributes into m_StyleItem
		m_StyleItem.setName(attrs.getValue("name"));
		m_StyleItem.setValue(attrs.getValue("value"));
		super.initAttributes(attrs);
	}

	protected void doEnd(String tag)
	{
	{ super.doEnd(tag); }
	}

	private String m_Tag;
}
