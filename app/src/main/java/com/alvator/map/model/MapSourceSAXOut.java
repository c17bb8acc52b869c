/*
 * Writes a map source bean as one element: the attributes first, then a single child, then further
 * children. Each of these steps is a hook that writes nothing here.
 */
package com.alvator.map.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Base SAX output of the map source kinds: no attributes or children of its own.
 */
public class MapSourceSAXOut implements IBeanSAXOut
{
	public String getTagName()
	{
		return "mapsource";
	}

	public void output(ISAXOut out, IBean bean)
	{
		output(out, bean, bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag)
	{
		// The bean must be a MapSource, or the cast throws ClassCastException.
		MapSource source = (MapSource) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(source, attrs);
		out.startElement(tag, attrs);
		outputChild(out, source);
		outputChildren(out, source);
		out.endElement(tag);
	}

	public void buildAttributes(MapSource source, AttributesImpl atts)
	{
	}

	public void outputChild(ISAXOut out, MapSource source)
	{
	}

	public void outputChildren(ISAXOut out, MapSource source)
	{
	}
}
