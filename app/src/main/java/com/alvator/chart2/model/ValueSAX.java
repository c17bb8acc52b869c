/*
 * Parses a value element into a Value. The element's own start tag sets the visible flag. Each
 * font, format or swf-format child is handed to a nested parser, and that parser's result is
 * stored when the child ends. Unrecognised tags go to BasicSAXDelegate.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class ValueSAX extends BasicSAXDelegate
{
	protected Value m_Value;
	private String m_Tag;
	
	public ValueSAX() { this("value"); }
	public ValueSAX(String tag) { m_Tag = tag; setValue(new Value()); }
	
	public String getTag() { return m_Tag; }
	
	protected void setValue(Value value) { m_Value = value; }

	public Object getObject() { return m_Value; }

	protected void doStart(String tag, Attributes attrs)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag)) initAttributes(attrs);
		else if (tag.equals("font")) m_Delegate = new FontSAX("font");
		else if (tag.equals("format")) m_Delegate = new FormatSAX("format");
		else if (tag.equals("swf-format")) m_Delegate = new SWFFormatSAX("swf-format");
		else super.doStart(tag, attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		String attrVal;
		
		// Only the exact text "Yes" makes the value visible; any other text hides it, and a
		// missing attribute keeps the default false.
		if ((attrVal = attrs.getValue("visible")) != null)
			m_Value.setVisible("Yes".equals(attrVal));

		super.initAttributes(attrs);
	}

	protected void doEnd(String tag)
	{
		// format and swf-format both set the format, so if both appear the one that ends later
		// wins.
		if (tag.equals("font"))
			m_Value.setFont((Font)(m_Delegate.getObject()));

		else if (tag.equals("format"))
			m_Value.setFormat((AbstractFormat)(m_Delegate.getObject()));

		else if (tag.equals("swf-format"))
			m_Value.setFormat((AbstractFormat)(m_Delegate.getObject()));

		else super.doEnd(tag);
	}
}
