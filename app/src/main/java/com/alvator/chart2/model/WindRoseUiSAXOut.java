/*
 * Writes a WindRoseUi as an element whose attributes and children all come from AbstractUiSAXOut;
 * this class adds only the wind-rose-ui tag name and the cast. The first output method takes the
 * element name from the bean and the second from the caller's tag.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class WindRoseUiSAXOut extends AbstractUiSAXOut
{
	public String getTagName() { return "wind-rose-ui"; }

	public void output(ISAXOut out, IBean bean)
	{
		WindRoseUi windRoseUi = (WindRoseUi)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(windRoseUi, attrs);

		out.startElement(bean.getTagName(), attrs);
		outputChild(out, windRoseUi);
		outputChildren(out, windRoseUi);
		out.endElement(bean.getTagName());
	}

	public void output(ISAXOut out, IBean bean, String tag)
	{
		WindRoseUi windRoseUi = (WindRoseUi)bean;
		AttributesImpl attrs = new AttributesImpl();
		
		buildAttributes(windRoseUi, attrs);

		out.startElement(tag, attrs);
		outputChild(out, windRoseUi);
		outputChildren(out, windRoseUi);
		out.endElement(tag);
	}

	public void buildAttributes(WindRoseUi windRoseUi, AttributesImpl attrs)
	{
		super.buildAttributes(windRoseUi, attrs);
	}
	
	/**
	 * Adds no children beyond those written by AbstractUiSAXOut.
	 */
	public void outputChild(ISAXOut out, WindRoseUi windRoseUi)
	{
		super.outputChild(out, windRoseUi);
	}

	public void outputChildren(ISAXOut out, WindRoseUi windRoseUi)
	{
		super.outputChildren(out, windRoseUi);
	}
}
