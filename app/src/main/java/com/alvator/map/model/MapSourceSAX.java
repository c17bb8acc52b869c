package com.alvator.map.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * Base SAX handler of the map source kinds; the subclass hands it the bean it builds.
 */
public abstract class MapSourceSAX extends BasicSAXDelegate
{
	protected MapSource m_MapSource;

	protected void setMapSource(MapSource source)
	{
		m_MapSource = source;
	}

	public Object getObject()
	{
		return m_MapSource;
	}

	protected void initAttributes(Attributes atts)
	{
		super.initAttributes(atts);
	}
}
