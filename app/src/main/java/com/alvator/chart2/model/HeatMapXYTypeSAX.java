/*
 * Parses a heatmapxy element into a HeatMapXYType. doStart reads the element's own attributes, and
 * for each known child element it puts a nested delegate into the inherited m_Delegate. doEnd then
 * takes that delegate's finished object and stores it on the model under the same element name.
 * Other elements go to ChartTypeSAX. The names tested in doStart and doEnd must stay in step,
 * because doEnd casts whatever m_Delegate holds.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class HeatMapXYTypeSAX extends ChartTypeSAX
{

	public HeatMapXYTypeSAX()
	{
		this("heatmapxy");
	}

	public HeatMapXYTypeSAX(String tag)
	{
		m_Tag = tag;
		setHeatMapXYType(new HeatMapXYType());
	}

	public String getTag()
	{
		return m_Tag;
	}

	private String m_Tag;

	protected void setHeatMapXYType(HeatMapXYType heatmapxytype)
	{
		m_HeatMapXYType = heatmapxytype;
		// Passing the same instance to setChartType lets the ChartTypeSAX superclass fill the
		// inherited fields of this model object.
		setChartType(heatmapxytype);
	}

	public Object getObject()
	{
		return m_HeatMapXYType;
	}

	protected void doStart(String localName, Attributes attrs)
	{
		if (!m_AttributesInitialized && localName.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (localName.equals("x-source"))
		{
			m_Delegate = new ControlSourceSAX("x-source");
		}
		else if (localName.equals("y-source"))
		{
			m_Delegate = new ControlSourceSAX("y-source");
		}
		else if (localName.equals("z-source"))
		{
			m_Delegate = new ControlSourceSAX("z-source");
		}
		else if (localName.equals("heatmapxy-ui"))
		{
			m_Delegate = new HeatMapXYUiSAX("heatmapxy-ui");
		}
		else if (localName.equals("heatmap-lookup-item"))
		{
			m_Delegate = new HeatMapLookupItemSAX("heatmap-lookup-item");
		}
		else
		{
			super.doStart(localName, attrs);
		}
	}

	protected void initAttributes(Attributes attrs)
	{
		String lowerBound_Value = attrs.getValue("lower-bound");
		if (lowerBound_Value != null)
		{
			// A bound that is absent keeps 0.0 from the fresh HeatMapXYType, and a non-numeric one
			// throws NumberFormatException.
			m_HeatMapXYType.setLowerBound(Double.parseDouble(lowerBound_Value));
		}
		String upperBound_Value = attrs.getValue("upper-bound");
		if (upperBound_Value != null)
		{
			m_HeatMapXYType.setUpperBound(Double.parseDouble(upperBound_Value));
		}
		// Paint-scale and default-paint are set even when absent, so a missing attribute gives
		// null rather than the defaults of the Chart constructor.
		m_HeatMapXYType.setPaintScale(attrs.getValue("paint-scale"));
		m_HeatMapXYType.setDefaultPaint(attrs.getValue("default-paint"));
		super.initAttributes(attrs);
	}

	protected void doEnd(String localName)
	{
		if (localName.equals("x-source"))
		{
			m_HeatMapXYType.setXSource((ControlSource) m_Delegate.getObject());
		}
		else if (localName.equals("y-source"))
		{
			m_HeatMapXYType.setYSource((ControlSource) m_Delegate.getObject());
		}
		else if (localName.equals("z-source"))
		{
			m_HeatMapXYType.setZSource((ControlSource) m_Delegate.getObject());
		}
		else if (localName.equals("heatmapxy-ui"))
		{
			m_HeatMapXYType.setHeatMapXYUi((HeatMapXYUi) m_Delegate.getObject());
		}
		else if (localName.equals("heatmap-lookup-item"))
		{
			// Every heatmap-lookup-item end event appends an item, so document order becomes list
			// order and duplicate items are kept.
			HeatMapLookupItem heatmaplookupitem_obj = (HeatMapLookupItem) m_Delegate.getObject();
			m_HeatMapXYType.addHeatMapLookupItem(heatmaplookupitem_obj);
		}
		else
		{
			super.doEnd(localName);
		}
	}

	protected HeatMapXYType m_HeatMapXYType;
}
