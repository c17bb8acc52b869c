/*
 * Writes a HeatMapXYType as a heatmapxy element and is the counterpart of HeatMapXYTypeSAX.
 * buildAttributes adds this type's attributes before the superclass ones. outputChild writes the
 * single children, each under a fixed tag, and outputChildren writes the lookup items. These tag
 * and attribute names must match the ones the reader tests, or a written chart will not load back.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HeatMapXYTypeSAXOut extends ChartTypeSAXOut
{
	public String getTagName()
	{
		return "heatmapxy";
	}

	public void output(ISAXOut saxout, IBean bean)
	{
		HeatMapXYType heatmapxytype = (HeatMapXYType) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(heatmapxytype, atts);
		saxout.startElement(bean.getTagName(), atts);
		outputChild(saxout, heatmapxytype);
		outputChildren(saxout, heatmapxytype);
		saxout.endElement(bean.getTagName());
	}

	public void output(ISAXOut saxout, IBean bean, String tag)
	{
		HeatMapXYType heatmapxytype = (HeatMapXYType) bean;
		AttributesImpl atts = new AttributesImpl();
		buildAttributes(heatmapxytype, atts);
		saxout.startElement(tag, atts);
		outputChild(saxout, heatmapxytype);
		outputChildren(saxout, heatmapxytype);
		saxout.endElement(tag);
	}

	public void buildAttributes(HeatMapXYType heatmapxytype, AttributesImpl atts)
	{
		// Both bounds are always written, even when they are 0.0, in Double.toString form such as
		// 0.0 or 12.5, which the reader's Double.parseDouble accepts.
		atts.addAttribute("", "lower-bound", "lower-bound", "CDATA", Double.toString(heatmapxytype.getLowerBound()));
		atts.addAttribute("", "upper-bound", "upper-bound", "CDATA", Double.toString(heatmapxytype.getUpperBound()));
		String paintScale_value = heatmapxytype.getPaintScale();
		// Paint-scale and default-paint are left out when null, and the reader turns a missing
		// attribute back into null.
		if (paintScale_value != null)
		{
			atts.addAttribute("", "paint-scale", "paint-scale", "CDATA", paintScale_value);
		}
		String defaultPaint_value = heatmapxytype.getDefaultPaint();
		if (defaultPaint_value != null)
		{
			atts.addAttribute("", "default-paint", "default-paint", "CDATA", defaultPaint_value);
		}
		super.buildAttributes(heatmapxytype, atts);
	}

	public void outputChild(ISAXOut saxout, HeatMapXYType heatmapxytype)
	{
		// Superclass children come first, then the x, y and z sources, then the UI, each under the
		// element name that HeatMapXYTypeSAX.doStart expects.
		super.outputChild(saxout, heatmapxytype);
		saxout.output(heatmapxytype.getXSource(), "x-source");
		saxout.output(heatmapxytype.getYSource(), "y-source");
		saxout.output(heatmapxytype.getZSource(), "z-source");
		saxout.output(heatmapxytype.getHeatMapXYUi(), "heatmapxy-ui");
	}

	public void outputChildren(ISAXOut saxout, HeatMapXYType heatmapxytype)
	{
		super.outputChildren(saxout, heatmapxytype);
		// The list iterator is passed on, so the items are handed over in list order; the reader
		// appends them in that same order.
		saxout.output(heatmapxytype.getHeatMapLookupItemIterator());
	}
}
