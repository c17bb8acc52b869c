/*
 * Parses a style element into a Style. Its own start tag fills name and base-name; each nested
 * "item" start tag hands parsing to a new StyleItemSAX, and the matching "item" end tag adds that
 * handler's item to the style.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public
class StyleSAX
	extends BasicSAXDelegate
{
	protected Style m_Style;

	public StyleSAX()
	{ this("style"); }

	public StyleSAX(String tag)
	{
		m_Tag = tag;
		setStyle(new Style());
	}

	public String getTag()
	{ return m_Tag; }	

	protected void setStyle(Style style)
	{ m_Style = style; }

	public Object getObject()
	{ return m_Style; }

	protected void doStart(String tag, Attributes attrs)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag))
		{ initAttributes(attrs); }
		else if (tag.equals("item"))
		{
			//delegate parsing of each item to its own handler
			m_Delegate = new StyleItemSAX("item");
		}
		else
		{ super.doStart(tag, attrs); }
	}

	protected void initAttributes(Attributes attrs)
	{
		//copy attributes into m_Style
		m_Style.setName(attrs.getValue("name"));
		m_Style.setBaseName(attrs.getValue("base-name"));
		super.initAttributes(attrs);
	}

	protected void doEnd(String tag)
	{
		// Relies on m_Delegate still being the item handler created at the matching start tag; an
		// item whose name repeats an earlier one replaces it.
		if (tag.equals("item"))
		{
			//add the parsed item to the style
			StyleItem item = (StyleItem)m_Delegate.getObject();
			m_Style.addStyleItem(item);
		}
		else
		{ super.doEnd(tag); }
	}

	private String m_Tag;
}
