/*
 * Writes a WindRoseType as an element carrying the ChartTypeSAXOut attributes, then the base
 * children, then direction-source, force-source and wind-rose-ui, which are the tags
 * WindRoseTypeSAX dispatches on. The two output methods differ only in where the element name
 * comes from.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class WindRoseTypeSAXOut extends ChartTypeSAXOut
{
	public String getTagName() { return "wind-rose"; }

	public void output(ISAXOut out, IBean bean)
	{
		WindRoseType windRoseType = (WindRoseType)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(windRoseType, attrs);

		out.startElement(bean.getTagName(), attrs);
		outputChild(out, windRoseType);
		outputChildren(out, windRoseType);
		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag)
	{
		WindRoseType windRoseType = (WindRoseType)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(windRoseType, attrs);

		out.startElement(tag, attrs);
		outputChild(out, windRoseType);
		outputChildren(out, windRoseType);
		out.endElement(tag);
	}

	public void buildAttributes(WindRoseType windRoseType, AttributesImpl attrs)
	{
		super.buildAttributes(windRoseType, attrs);
	}
	
	/**
	 * Base children come first. Each extra part is passed to out.output with its tag even when it
	 * is null, so ISAXOut decides what a missing part produces.
	 */
	public void outputChild(ISAXOut out, WindRoseType windRoseType)
	{
		super.outputChild(out, windRoseType);
		out.output(windRoseType.getDirectionSource(), "direction-source");
		out.output(windRoseType.getForceSource(), "force-source");
		out.output(windRoseType.getWindRoseUi(), "wind-rose-ui");
	}

	public void outputChildren(ISAXOut out, WindRoseType windRoseType)
	{
		super.outputChildren(out, windRoseType);
	}
}
