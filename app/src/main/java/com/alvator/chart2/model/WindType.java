/*
 * Chart type that adds four ControlSource parts to ChartType, for key, date, direction and force,
 * plus a WindUi. loaded runs the base step first and then loads each non-null part. dispose
 * releases and clears each part. deepCopy goes through copyInto, which copies the base state and
 * then each non-null part. copyAttrs and shallowCopy add nothing to the base class. WindTypeSAX
 * and WindTypeSAXOut read and write this type under the wind tag.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

public class WindType extends ChartType implements IBean
{
	/**
	 * Any of these parts may be null; loaded, dispose and copyInto each skip a null part.
	 */
	protected ControlSource  m_KeySource;
	protected ControlSource  m_DateSource;
	protected ControlSource  m_DirectionSource;
	protected ControlSource  m_ForceSource;
	protected WindUi m_WindUi;

	public static boolean isHidden(String attrName) { return false; }
	
	public WindType() { super(); }

	public String getTagName() { return "wind"; }

	public void loaded()
	{
		super.loaded();
		
		if (m_KeySource != null)  m_KeySource.loaded();
		if (m_DateSource != null)  m_DateSource.loaded();
		if (m_DirectionSource != null)  m_DirectionSource.loaded();
		if (m_ForceSource != null)  m_ForceSource.loaded();
		if (m_WindUi != null)  m_WindUi.loaded();
	}	

	/**
	 * Nulls each field after disposing it, so calling dispose again does nothing and the getters
	 * then return null.
	 */
	public void dispose()
	{
		if (m_KeySource != null)
		{
			if (m_KeySource != null) m_KeySource.dispose();
			m_KeySource = null;
		}
		if (m_DateSource != null)
		{
			if (m_DateSource != null) m_DateSource.dispose();
			m_DateSource = null;
		}
		if (m_DirectionSource != null)
		{
			if (m_DirectionSource != null) m_DirectionSource.dispose();
			m_DirectionSource = null;
		}
		if (m_ForceSource != null)
		{
			if (m_ForceSource != null) m_ForceSource.dispose();
			m_ForceSource = null;
		}
		if (m_WindUi != null)
		{
			if (m_WindUi != null) m_WindUi.dispose();
			m_WindUi = null;
		}
	}

	public void copyAttrs(Element elem) 
	{
		super.copyAttrs(elem);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (WindType) super.shallowCopy();
	}

	/**
	 * Links the new type to the chart through setChartType; a null chart throws
	 * NullPointerException.
	 */
	public WindType(Chart chart) { super(); chart.setChartType(this); }

	public ControlSource getKeySource() { return m_KeySource; }
	public void setKeySource(ControlSource keySource) { m_KeySource = keySource; }

	public ControlSource getDateSource() { return m_DateSource; }
	public void setDateSource(ControlSource dateSource) { m_DateSource = dateSource; }

	public ControlSource getDirectionSource() { return m_DirectionSource; }
	public void setDirectionSource(ControlSource directionSource) { m_DirectionSource = directionSource; }

	public ControlSource getForceSource() { return m_ForceSource; }
	public void setForceSource(ControlSource forceSource) { m_ForceSource = forceSource; }

	public WindUi getWindUi() { return m_WindUi; }
	public void setWindUi(WindUi windUi) { m_WindUi = windUi; }

	public WindType deepCopy()
	{
		// Parts left null here stay null in the copy, because a fresh WindType has none.
		WindType clone = new WindType();
		copyInto(clone);
		return clone;
	}

	/**
	 * The base copy runs first; each non-null part is then replaced in the clone with its own deep
	 * copy.
	 */
	protected void copyInto(WindType clone)
	{
		super.copyInto(clone);
		if (m_KeySource != null) clone.m_KeySource = m_KeySource.deepCopy();
		if (m_DateSource != null) clone.m_DateSource = m_DateSource.deepCopy();
		if (m_DirectionSource != null) clone.m_DirectionSource = m_DirectionSource.deepCopy();
		if (m_ForceSource != null) clone.m_ForceSource = m_ForceSource.deepCopy();
		if (m_WindUi != null) clone.m_WindUi = m_WindUi.deepCopy();
	}
}
