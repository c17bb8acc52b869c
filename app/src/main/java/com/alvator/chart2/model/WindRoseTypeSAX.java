/*
 * Parses a wind-rose element into a WindRoseType. The element's own start tag reads its attributes
 * through ChartTypeSAX. direction-source and force-source children each get a ControlSourceSAX,
 * and wind-rose-ui gets a WindRoseUiSAX. When a child ends, its parsed object is stored in the
 * matching field. Any other tag falls through to ChartTypeSAX.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class WindRoseTypeSAX extends ChartTypeSAX
{
	protected WindRoseType m_WindRoseType;
	private String m_Tag;
	
	public WindRoseTypeSAX() { this("wind-rose"); }
	public WindRoseTypeSAX(String tag) { m_Tag = tag; setWindRoseType(new WindRoseType()); }
	
	public String getTag() { return m_Tag; }
	
	/**
	 * Also hands the object to ChartTypeSAX, so the base parser fills the same instance with the
	 * inherited chart-type data.
	 */
	protected void setWindRoseType(WindRoseType windRoseType)
	{ m_WindRoseType = windRoseType; setChartType(windRoseType); }

	public Object getObject() { return m_WindRoseType; }

	protected void doStart(String tag, Attributes attrs)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag)) initAttributes(attrs);
		else if (tag.equals("direction-source")) m_Delegate = new ControlSourceSAX("direction-source");
		else if (tag.equals("force-source")) m_Delegate = new ControlSourceSAX("force-source");
		else if (tag.equals("wind-rose-ui")) m_Delegate = new WindRoseUiSAX("wind-rose-ui");
		else super.doStart(tag, attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}

	protected void doEnd(String tag)
	{
		if (tag.equals("direction-source"))
			m_WindRoseType.setDirectionSource((ControlSource)(m_Delegate.getObject()));

		else if (tag.equals("force-source"))
			m_WindRoseType.setForceSource((ControlSource)(m_Delegate.getObject()));

		else if (tag.equals("wind-rose-ui"))
			m_WindRoseType.setWindRoseUi((WindRoseUi)(m_Delegate.getObject()));

		else super.doEnd(tag);
	}
}
