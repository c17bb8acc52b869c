/*
 * Parses a wind-rose-ui element by creating a WindRoseUi and letting AbstractUiSAX fill it. Only
 * the element's own first start tag is intercepted here, to read its attributes.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class WindRoseUiSAX extends AbstractUiSAX
{
	protected WindRoseUi m_WindRoseUi;
	private String m_Tag;
	
	public WindRoseUiSAX() { this("wind-rose-ui"); }
	public WindRoseUiSAX(String tag) { m_Tag = tag; setWindRoseUi(new WindRoseUi()); }
	
	public String getTag() { return m_Tag; }
	
	/**
	 * Registering through setAbstractUi makes the base parser write into this same object.
	 */
	protected void setWindRoseUi(WindRoseUi windRoseUi)
	{ m_WindRoseUi = windRoseUi; setAbstractUi(windRoseUi); }

	public Object getObject() { return m_WindRoseUi; }

	protected void doStart(String tag, Attributes attrs)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag)) initAttributes(attrs);
		else super.doStart(tag, attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}

	protected void doEnd(String tag)
	{
		super.doEnd(tag);
	}
}
