/*
 * Chart type that adds a direction source, a force source and a WindRoseUi on top of ChartType.
 * loaded, dispose and deepCopy each walk those three parts and skip null ones. copyAttrs and
 * shallowCopy add nothing to the base class. WindRoseTypeSAX and WindRoseTypeSAXOut read and write
 * it under the wind-rose tag.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

public class WindRoseType extends ChartType implements IBean
{
	protected ControlSource  m_DirectionSource;
	protected ControlSource  m_ForceSource;
	protected WindRoseUi m_WindRoseUi;

	public static boolean isHidden(String attrName) { return false; }
	
	public WindRoseType() { super(); }

	public String getTagName() { return "wind-rose"; }

	public void loaded()
	{
		super.loaded();
		
		if (m_DirectionSource != null)  m_DirectionSource.loaded();
		if (m_ForceSource != null)  m_ForceSource.loaded();
		if (m_WindRoseUi != null)  m_WindRoseUi.loaded();
	}	

	/**
	 * Each part is disposed and then dropped, so a second call finds nothing to release.
	 */
	public void dispose()
	{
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
		if (m_WindRoseUi != null)
		{
			if (m_WindRoseUi != null) m_WindRoseUi.dispose();
			m_WindRoseUi = null;
		}
	}

	public void copyAttrs(Element elem) 
	{
		super.copyAttrs(elem);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (WindRoseType) super.shallowCopy();
	}

	/**
	 * Registers the new type with the given chart; a null chart throws NullPointerException.
	 */
	public WindRoseType(Chart chart) { super(); chart.setChartType(this); }

	public ControlSource getDirectionSource() { return m_DirectionSource; }
	public void setDirectionSource(ControlSource directionSource) { m_DirectionSource = directionSource; }

	public ControlSource getForceSource() { return m_ForceSource; }
	public void setForceSource(ControlSource forceSource) { m_ForceSource = forceSource; }

	public WindRoseUi getWindRoseUi() { return m_WindRoseUi; }
	public void setWindRoseUi(WindRoseUi windRoseUi) { m_WindRoseUi = windRoseUi; }

	public WindRoseType deepCopy()
	{
		// Starts from an empty instance, so a part that is null here stays null in the copy.
		WindRoseType clone = new WindRoseType();
		copyInto(clone);
		return clone;
	}

	/**
	 * Runs the ChartType copy first, then replaces each non-null part in the clone with a deep
	 * copy.
	 */
	protected void copyInto(WindRoseType clone)
	{
		super.copyInto(clone);
		if (m_DirectionSource != null) clone.m_DirectionSource = m_DirectionSource.deepCopy();
		if (m_ForceSource != null) clone.m_ForceSource = m_ForceSource.deepCopy();
		if (m_WindRoseUi != null) clone.m_WindRoseUi = m_WindRoseUi.deepCopy();
	}
}
