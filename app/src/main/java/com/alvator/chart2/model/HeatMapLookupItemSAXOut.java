/*
 * Writes a HeatMapLookupItem as an XML element through ISAXOut. output builds the attributes,
 * opens the element, calls the two child hooks and closes the element again. The two output
 * overloads differ only in the tag: one uses the bean's own tag name and the other a tag the
 * caller supplies. Both child hooks are empty, so the element carries only attributes.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HeatMapLookupItemSAXOut implements IBeanSAXOut
{
	public String getTagName()
	{
		return "heatmap-lookup-item";
	}

	public void output(ISAXOut saxout, IBean bean)
	{
		HeatMapLookupItem heatmaplookupitem = (HeatMapLookupItem) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(heatmaplookupitem, atts);
		saxout.startElement(bean.getTagName(), atts);
		outputChild(saxout, heatmaplookupitem);
		outputChildren(saxout, heatmaplookupitem);
		saxout.endElement(bean.getTagName());
	}

	public void output(ISAXOut saxout, IBean bean, String tag)
	{
		HeatMapLookupItem heatmaplookupitem = (HeatMapLookupItem) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(heatmaplookupitem, atts);
		saxout.startElement(tag, atts);
		outputChild(saxout, heatmaplookupitem);
		outputChildren(saxout, heatmaplookupitem);
		saxout.endElement(tag);
	}

	public void buildAttributes(HeatMapLookupItem heatmaplookupitem, AttributesImpl atts)
	{
		String paint_value = heatmaplookupitem.getPaint();
		// Paint and name are left out when null, and HeatMapLookupItemSAX then reads the missing
		// attribute back as null.
		if (paint_value != null)
		{
			atts.addAttribute("", "paint", "paint", "CDATA", paint_value);
		}
		// The value is always written, in Double.toString form such as 1.5 or 1.0E10, which
		// Double.parseDouble in the reader accepts.
		atts.addAttribute("", "value", "value", "CDATA", Double.toString(heatmaplookupitem.getValue()));
		String name_value = heatmaplookupitem.getName();
		if (name_value != null)
		{
			atts.addAttribute("", "name", "name", "CDATA", name_value);
		}
	}

	public void outputChild(ISAXOut saxout, HeatMapLookupItem heatmaplookupitem)
	{
	}

	public void outputChildren(ISAXOut saxout, HeatMapLookupItem heatmaplookupitem)
	{
	}
}
