/*
 * Parses a heatmapxy-ui element into a HeatMapXYUi. doStart reads the element's own attributes and
 * puts an AxisSAX into m_Delegate for an x-axis or y-axis child. doEnd stores the finished Axis on
 * the model. Everything else passes to AbstractUiSAX, which setAbstractUi gives the same instance.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class HeatMapXYUiSAX extends AbstractUiSAX
{

	public HeatMapXYUiSAX()
	{
		this("heatmapxy-ui");
	}

	public HeatMapXYUiSAX(String tag)
	{
		m_Tag = tag;
		setHeatMapXYUi(new HeatMapXYUi());
	}

	public String getTag()
	{
		return m_Tag;
	}

	private String m_Tag;

	protected void setHeatMapXYUi(HeatMapXYUi heatmapxyui)
	{
		m_HeatMapXYUi = heatmapxyui;
		setAbstractUi(heatmapxyui);
	}

	public Object getObject()
	{
		return m_HeatMapXYUi;
	}

	protected void doStart(String localName, Attributes attrs)
	{
		if (!m_AttributesInitialized && localName.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (localName.equals("x-axis"))
		{
			m_Delegate = new AxisSAX("x-axis");
		}
		else if (localName.equals("y-axis"))
		{
			m_Delegate = new AxisSAX("y-axis");
		}
		else
		{
			super.doStart(localName, attrs);
		}
	}

	protected void initAttributes(Attributes attrs)
	{
		String scaleLegendVisible_Value = attrs.getValue("scale-legend-visible");
		if (scaleLegendVisible_Value != null)
		{
			// Only the exact string Yes gives true, and yes, true or any other value gives false.
			// A missing attribute leaves the field unchanged; the same holds for the two gridline
			// flags below.
			m_HeatMapXYUi.setScaleLegendVisible("Yes".equals(scaleLegendVisible_Value));
		}
		// The label and position are set even when absent, so a missing attribute gives null
		// rather than the bottom default from init.
		m_HeatMapXYUi.setScaleLegendLabel(attrs.getValue("scale-legend-label"));
		m_HeatMapXYUi.setScaleLegendPosition(attrs.getValue("scale-legend-position"));
		String domainGridlinesVisible_Value = attrs.getValue("domain-gridlines-visible");
		if (domainGridlinesVisible_Value != null)
		{
			m_HeatMapXYUi.setDomainGridlinesVisible("Yes".equals(domainGridlinesVisible_Value));
		}
		String rangeGridlinesVisible_Value = attrs.getValue("range-gridlines-visible");
		if (rangeGridlinesVisible_Value != null)
		{
			m_HeatMapXYUi.setRangeGridlinesVisible("Yes".equals(rangeGridlinesVisible_Value));
		}
		super.initAttributes(attrs);
	}

	protected void doEnd(String localName)
	{
		if (localName.equals("x-axis"))
		{
			// The cast relies on m_Delegate being the AxisSAX that doStart installed for the same
			// element name.
			m_HeatMapXYUi.setXAxis((Axis) m_Delegate.getObject());
		}
		else if (localName.equals("y-axis"))
		{
			m_HeatMapXYUi.setYAxis((Axis) m_Delegate.getObject());
		}
		else
		{
			super.doEnd(localName);
		}
	}

	protected HeatMapXYUi m_HeatMapXYUi;
}
