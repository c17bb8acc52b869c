/*
 * Holds the display settings for the XY heat map: two Axis objects, the scale legend's visibility,
 * label and position, and the domain and range gridline flags. init sets the defaults. loaded,
 * dispose and deepCopy pass through to the two axes, while shallowCopy and copyAttrs deal only
 * with the plain fields. copyAttrs writes the boolean flags as the strings Yes and No, the same
 * form HeatMapXYUiSAX reads.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class HeatMapXYUi extends AbstractUi implements IBean
{
	public String getTagName()
	{
		return "heatmapxy-ui";
	}

	public void loaded()
	{
		super.loaded();
		if (m_XAxis != null)
		{
			m_XAxis.loaded();
		}
		if (m_YAxis != null)
		{
			m_YAxis.loaded();
		}
	}

	public void dispose()
	{
		// Each axis is disposed and then cleared, so a second call finds null and does nothing
		// more.
		if (m_XAxis != null)
		{
			if (m_XAxis != null)
			{
				m_XAxis.dispose();
			}
			m_XAxis = null;
		}
		if (m_YAxis != null)
		{
			if (m_YAxis != null)
			{
				m_YAxis.dispose();
			}
			m_YAxis = null;
		}
	}

	public void copyAttrs(Element element)
	{
		// The booleans are always written as Yes or No. The label and position are written only
		// when non-null, so an element without them means null.
		element.setAttribute("scale-legend-visible", m_ScaleLegendVisible ? "Yes" : "No");
		if (m_ScaleLegendLabel != null)
		{
			element.setAttribute("scale-legend-label", m_ScaleLegendLabel);
		}
		if (m_ScaleLegendPosition != null)
		{
			element.setAttribute("scale-legend-position", m_ScaleLegendPosition);
		}
		element.setAttribute("domain-gridlines-visible", m_DomainGridlinesVisible ? "Yes" : "No");
		element.setAttribute("range-gridlines-visible", m_RangeGridlinesVisible ? "Yes" : "No");
		super.copyAttrs(element);
	}

	/**
	 * Only the five plain fields are copied here; the axes are left as the superclass copy sets
	 * them.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		HeatMapXYUi copy = (HeatMapXYUi) super.shallowCopy();
		copy.m_ScaleLegendVisible = m_ScaleLegendVisible;
		copy.m_ScaleLegendLabel = m_ScaleLegendLabel;
		copy.m_ScaleLegendPosition = m_ScaleLegendPosition;
		copy.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
		copy.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
		return copy;
	}

	public static boolean isHidden(String propertyName)
	{
		return false;
	}

	/**
	 * super.init runs first and this class then sets its own defaults. These are new axes, a
	 * visible legend at the bottom and both gridline sets visible. The legend label stays null, so
	 * copyAttrs omits it.
	 */
	public void init()
	{
		super.init();
		m_XAxis = new Axis();
		m_YAxis = new Axis();
		m_ScaleLegendVisible = true;
		m_ScaleLegendPosition = "bottom";
		m_RangeGridlinesVisible = true;
		m_DomainGridlinesVisible = true;
	}

	public Axis getXAxis()
	{
		return m_XAxis;
	}

	public void setXAxis(Axis axis)
	{
		m_XAxis = axis;
	}

	protected Axis m_XAxis;

	public Axis getYAxis()
	{
		return m_YAxis;
	}

	public void setYAxis(Axis axis)
	{
		m_YAxis = axis;
	}

	protected Axis m_YAxis;

	public boolean isScaleLegendVisible()
	{
		return m_ScaleLegendVisible;
	}

	public void setScaleLegendVisible(boolean scaleLegendVisible)
	{
		m_ScaleLegendVisible = scaleLegendVisible;
	}

	/**
	 * Like the two gridline flags below, this is false until init or a setter changes it.
	 */
	protected boolean m_ScaleLegendVisible;

	public String getScaleLegendLabel()
	{
		return m_ScaleLegendLabel;
	}

	public void setScaleLegendLabel(String scaleLegendLabel)
	{
		m_ScaleLegendLabel = scaleLegendLabel;
	}

	protected String m_ScaleLegendLabel;

	public String getScaleLegendPosition()
	{
		return m_ScaleLegendPosition;
	}

	public void setScaleLegendPosition(String scaleLegendPosition)
	{
		m_ScaleLegendPosition = scaleLegendPosition;
	}

	protected String m_ScaleLegendPosition;

	public boolean isDomainGridlinesVisible()
	{
		return m_DomainGridlinesVisible;
	}

	public void setDomainGridlinesVisible(boolean domainGridlinesVisible)
	{
		m_DomainGridlinesVisible = domainGridlinesVisible;
	}

	protected boolean m_DomainGridlinesVisible;

	public boolean isRangeGridlinesVisible()
	{
		return m_RangeGridlinesVisible;
	}

	public void setRangeGridlinesVisible(boolean rangeGridlinesVisible)
	{
		m_RangeGridlinesVisible = rangeGridlinesVisible;
	}

	protected boolean m_RangeGridlinesVisible;

	public HeatMapXYUi deepCopy()
	{
		// The copy is made with the no-arg constructor, and copyInto then overwrites the five
		// plain fields, and the axes only when they are set.
		HeatMapXYUi copy = new HeatMapXYUi();
		copyInto(copy);
		return copy;
	}

	protected void copyInto(HeatMapXYUi copy)
	{
		super.copyInto(copy);
		copy.m_ScaleLegendVisible = m_ScaleLegendVisible;
		copy.m_ScaleLegendLabel = m_ScaleLegendLabel;
		copy.m_ScaleLegendPosition = m_ScaleLegendPosition;
		copy.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
		copy.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
		if (m_XAxis != null)
		{
			copy.m_XAxis = m_XAxis.deepCopy();
		}
		if (m_YAxis != null)
		{
			copy.m_YAxis = m_YAxis.deepCopy();
		}
	}
}
