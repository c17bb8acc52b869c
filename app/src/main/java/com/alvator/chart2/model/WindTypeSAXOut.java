/*
 * Writes a WindType as an element with the ChartTypeSAXOut attributes, then the base children,
 * then key-source, date-source, direction-source, force-source and wind-ui in that order; these
 * are the tags WindTypeSAX reads back. The two output methods share everything except the element
 * name, which comes from the bean or from the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class WindTypeSAXOut extends ChartTypeSAXOut
{
	public String getTagName() { return "wind"; }

	public void output(ISAXOut out, IBean bean)
	{
		WindType windType = (WindType)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(windType, attrs);

		out.startElement(bean.getTagName(), attrs);
		outputChild(out, windType);
		outputChildren(out, windType);
		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag)
	{
		WindType windType = (WindType)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(windType, attrs);

		out.startElement(tag, attrs);
		outputChild(out, windType);
		outputChildren(out, windType);
		out.endElement(tag);
	}

	public void buildAttributes(WindType windType, AttributesImpl attrs)
	{
		super.buildAttributes(windType, attrs);
	}
	
	/**
	 * Each part is handed to out.output with its tag even when it is null, so ISAXOut decides what
	 * a missing part produces.
	 */
	public void outputChild(ISAXOut out, WindType windType)
	{
		super.outputChild(out, windType);
		out.output(windType.getKeySource(), "key-source");
		out.output(windType.getDateSource(), "date-source");
		out.output(windType.getDirectionSource(), "direction-source");
		out.output(windType.getForceSource(), "force-source");
		out.output(windType.getWindUi(), "wind-ui");
	}

	public void outputChildren(ISAXOut out, WindType windType)
	{
		super.outputChildren(out, windType);
	}
}
