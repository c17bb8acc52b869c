/*
 * Parses a wind element into a WindType. The element's first start tag reads its attributes
 * through ChartTypeSAX. key-source, date-source, direction-source and force-source each start a
 * ControlSourceSAX with that tag, and wind-ui starts a WindUiSAX. When a child ends, doEnd takes
 * the nested parser's object and stores it in the field the tag names. Any other tag is passed to
 * ChartTypeSAX.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class WindTypeSAX extends ChartTypeSAX
{
	protected WindType m_WindType;
	private String m_Tag;
	
	public WindTypeSAX() { this("wind"); }
	public WindTypeSAX(String tag) { m_Tag = tag; setWindType(new WindType()); }
	
	public String getTag() { return m_Tag; }
	
	/**
	 * Registering through setChartType lets ChartTypeSAX fill the inherited part of the same
	 * object.
	 */
	protected void setWindType(WindType windType)
	{ m_WindType = windType; setChartType(windType); }

	public Object getObject() { return m_WindType; }

	protected void doStart(String tag, Attributes attrs)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag)) initAttributes(attrs);
		else if (tag.equals("key-source")) m_Delegate = new ControlSourceSAX("key-source");
		else if (tag.equals("date-source")) m_Delegate = new ControlSourceSAX("date-source");
		else if (tag.equals("direction-source")) m_Delegate = new ControlSourceSAX("direction-source");
		else if (tag.equals("force-source")) m_Delegate = new ControlSourceSAX("force-source");
		else if (tag.equals("wind-ui")) m_Delegate = new WindUiSAX("wind-ui");
		else super.doStart(tag, attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}

	/**
	 * Reads m_Delegate, which must still hold the parser that doStart created for this same tag;
	 * the cast depends on that pairing.
	 */
	protected void doEnd(String tag)
	{
		if (tag.equals("key-source"))
			m_WindType.setKeySource((ControlSource)(m_Delegate.getObject()));

		else if (tag.equals("date-source"))
			m_WindType.setDateSource((ControlSource)(m_Delegate.getObject()));

		else if (tag.equals("direction-source"))
			m_WindType.setDirectionSource((ControlSource)(m_Delegate.getObject()));

		else if (tag.equals("force-source"))
			m_WindType.setForceSource((ControlSource)(m_Delegate.getObject()));

		else if (tag.equals("wind-ui"))
			m_WindType.setWindUi((WindUi)(m_Delegate.getObject()));

		else super.doEnd(tag);
	}
}
