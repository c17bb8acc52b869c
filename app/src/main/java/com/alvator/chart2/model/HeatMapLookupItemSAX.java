/*
 * Builds one HeatMapLookupItem from SAX events. The constructor creates an empty item. doStart
 * fills it from the attributes of the element whose name matches the tag. getObject hands the
 * finished item to the parser that embeds this one.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class HeatMapLookupItemSAX extends BasicSAXDelegate
{

	public HeatMapLookupItemSAX()
	{
		this("heatmap-lookup-item");
	}

	public HeatMapLookupItemSAX(String tag)
	{
		m_Tag = tag;
		setHeatMapLookupItem(new HeatMapLookupItem());
	}

	public String getTag()
	{
		return m_Tag;
	}

	private String m_Tag;

	protected void setHeatMapLookupItem(HeatMapLookupItem heatmaplookupitem)
	{
		m_HeatMapLookupItem = heatmaplookupitem;
	}

	public Object getObject()
	{
		return m_HeatMapLookupItem;
	}

	protected void doStart(String localName, Attributes attrs)
	{
		// Attributes are read only for the element named by m_Tag, and only while the inherited
		// m_AttributesInitialized flag is false. Every other start event goes to the base
		// delegate.
		if (!m_AttributesInitialized && localName.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else
		{
			super.doStart(localName, attrs);
		}
	}

	protected void initAttributes(Attributes attrs)
	{
		m_HeatMapLookupItem.setPaint(attrs.getValue("paint"));
		String value_Value = attrs.getValue("value");
		// A missing value attribute leaves the item's value as it was, while a non-numeric one
		// makes Double.parseDouble throw NumberFormatException. Paint and name are set even when
		// absent, so they become null.
		if (value_Value != null)
		{
			m_HeatMapLookupItem.setValue(Double.parseDouble(value_Value));
		}
		m_HeatMapLookupItem.setName(attrs.getValue("name"));
		super.initAttributes(attrs);
	}

	protected void doEnd(String localName)
	{
		super.doEnd(localName);
	}

	protected HeatMapLookupItem m_HeatMapLookupItem;
}
