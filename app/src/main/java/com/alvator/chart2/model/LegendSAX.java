/*
 * Parses a legend element into a Legend. The legend's own start tag sets the anchor and custom
 * paint, and the font, control-source and painter children are each read by their own delegate. On
 * a child's end tag, the finished font or control source replaces the current one, while each
 * painter is appended, so painters keep document order.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;
import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class LegendSAX extends BasicSAXDelegate
{
	protected Legend m_Legend;
	private String m_Tag;

	public LegendSAX() { this("legend"); }

	public LegendSAX(String tag)
	{
		m_Tag = tag;
		setLegend(new Legend());
	}

	public String getTag() { return m_Tag; }
	
	protected void setLegend(Legend obj)
	{
		m_Legend = obj;
	}

	public Object getObject() { return m_Legend; }

	protected void doStart(String qname, Attributes atts)
	{
		// Element's attrs
		if(!m_AttributesInitialized && qname.equals(m_Tag)) initAttributes(atts);
		else if(qname.equals("font")) m_Delegate = new FontSAX("font");
		else if(qname.equals("control-source")) m_Delegate = new ControlSourceSAX("control-source");
		else if(qname.equals("painter")) m_Delegate = new PainterSAX("painter");
		else super.doStart(qname, atts);
	}

	/**
	 * A missing anchor stores null over the default "None". A missing custom-paint keeps FALSE,
	 * and any value other than exactly "Yes" gives FALSE.
	 */
	protected void initAttributes(Attributes atts)
	{
		// anchor = string
		m_Legend.setAnchor(atts.getValue("anchor"));
		// custom-paint = YesNo
		String customPaintStr = atts.getValue("custom-paint");
		if(customPaintStr != null)
		{
			m_Legend.setCustomPaint("Yes".equals(customPaintStr) ? Boolean.TRUE : Boolean.FALSE);
		}
		super.initAttributes(atts);
	}

	protected void doEnd(String qname)
	{
		if(qname.equals("font")) m_Legend.setFont((Font) m_Delegate.getObject());
		else if(qname.equals("control-source")) m_Legend.setControlSource((ControlSource) m_Delegate.getObject());
		else if(qname.equals("painter"))
		{
			Painter obj = (Painter) m_Delegate.getObject();
			m_Legend.addPainter(obj);
		}
		else super.doEnd(qname);

	}
}
