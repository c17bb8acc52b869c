/*
 * Holds the model of an XY heat-map chart. It has three ControlSources for x, y and z, an optional
 * HeatMapXYUi, an ordered list of HeatMapLookupItem entries, numeric lower and upper bounds, and
 * paint-scale and default-paint strings. loaded and dispose pass down to each child in turn.
 * deepCopy rebuilds every child through copyInto, while shallowCopy copies only the four plain
 * fields. The constructor that takes a Chart registers the new type with that chart and chooses
 * the lookup paint scale with white as the default paint.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HeatMapXYType extends ChartType implements IBean, ICategory3dBaseType
{
	/**
	 * The paint-scale values this class names; the Chart constructor stores LOOKUP_PAINTSCALE in
	 * m_PaintScale.
	 */
	public static final String GRAY_PAINTSCALE = "gray-paintscale";
	public static final String LOOKUP_PAINTSCALE = "lookup-paintscale";

	public String getTagName()
	{
		return "heatmapxy";
	}

	public void loaded()
	{
		super.loaded();
		if (m_XSource != null)
		{
			m_XSource.loaded();
		}
		if (m_YSource != null)
		{
			m_YSource.loaded();
		}
		if (m_ZSource != null)
		{
			m_ZSource.loaded();
		}
		if (m_HeatMapXYUi != null)
		{
			m_HeatMapXYUi.loaded();
		}
		// Call this only before dispose, because dispose sets the lookup list to null and this
		// loop would then throw NullPointerException.
		for (IBean child : m_HeatMapLookupItem)
		{
			child.loaded();
		}
	}

	/**
	 * Each child is disposed and then its reference is cleared, so a second call finds the sources
	 * and UI already null and skips them.
	 */
	public void dispose()
	{
		// Dispose of source as appropriate
		if (m_XSource != null)
		{
			if (m_XSource != null)
			{
				m_XSource.dispose();
			}
			m_XSource = null;
		}
		// Dispose of source as appropriate
		if (m_YSource != null)
		{
			if (m_YSource != null)
			{
				m_YSource.dispose();
			}
			m_YSource = null;
		}
		// Dispose of source as appropriate
		if (m_ZSource != null)
		{
			if (m_ZSource != null)
			{
				m_ZSource.dispose();
			}
			m_ZSource = null;
		}
		if (m_HeatMapXYUi != null)
		{
			if (m_HeatMapXYUi != null)
			{
				m_HeatMapXYUi.dispose();
			}
			m_HeatMapXYUi = null;
		}
		if (m_HeatMapLookupItem != null)
		{
			for (IBean child : m_HeatMapLookupItem)
			{
				child.dispose();
			}
		}
		// After this line the add, count, get and iterator methods need a new list from
		// setHeatMapLookupItemList before they can be used again.
		m_HeatMapLookupItem = null;
	}

	/**
	 * Paint-scale and default-paint are put on the element only when non-null; the superclass then
	 * adds its own attributes.
	 */
	public void copyAttrs(Element element)
	{
		if (m_PaintScale != null)
		{
			element.setAttribute("paint-scale", m_PaintScale);
		}
		if (m_DefaultPaint != null)
		{
			element.setAttribute("default-paint", m_DefaultPaint);
		}
		super.copyAttrs(element);
	}

	/**
	 * Only the bounds, paint scale and default paint are set here; this method does not touch the
	 * sources, UI or lookup items.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		HeatMapXYType copy = (HeatMapXYType) super.shallowCopy();
		copy.m_LowerBound = m_LowerBound;
		copy.m_UpperBound = m_UpperBound;
		copy.m_PaintScale = m_PaintScale;
		copy.m_DefaultPaint = m_DefaultPaint;
		return copy;
	}

	/**
	 * Every property name gives false, so no property of this type counts as hidden.
	 */
	public static boolean isHidden(String propertyName)
	{
		return false;
	}

	/**
	 * This constructor leaves the bounds at 0.0 and the paint scale and default paint at null.
	 * deepCopy and HeatMapXYTypeSAX create their instances this way.
	 */
	public HeatMapXYType()
	{
	}

	public HeatMapXYType(Chart chart)
	{
		// The chart is given this instance before the defaults are set, so it keeps a reference to
		// this object.
		chart.setChartType(this);
		m_DefaultPaint = "white";
		m_PaintScale = LOOKUP_PAINTSCALE;
	}

	public ControlSource getXSource()
	{
		return m_XSource;
	}

	public void setXSource(ControlSource xsource)
	{
		m_XSource = xsource;
	}

	public ControlSource getYSource()
	{
		return m_YSource;
	}

	public void setYSource(ControlSource ysource)
	{
		m_YSource = ysource;
	}

	public ControlSource getZSource()
	{
		return m_ZSource;
	}

	public void setZSource(ControlSource zsource)
	{
		m_ZSource = zsource;
	}

	protected ControlSource m_XSource;
	protected ControlSource m_YSource;
	protected ControlSource m_ZSource;

	public HeatMapXYUi getHeatMapXYUi()
	{
		return m_HeatMapXYUi;
	}

	public void setHeatMapXYUi(HeatMapXYUi heatmapxyui)
	{
		m_HeatMapXYUi = heatmapxyui;
	}

	protected HeatMapXYUi m_HeatMapXYUi;

	public void addHeatMapLookupItem(HeatMapLookupItem HeatMapLookupItem)
	{
		m_HeatMapLookupItem.add(HeatMapLookupItem);
	}

	/**
	 * List.add throws IndexOutOfBoundsException when index is below 0 or above the current count.
	 */
	public void addHeatMapLookupItem(int index, HeatMapLookupItem HeatMapLookupItem)
	{
		m_HeatMapLookupItem.add(index, HeatMapLookupItem);
	}

	public void addAllHeatMapLookupItems(Collection<HeatMapLookupItem> HeatMapLookupItems)
	{
		m_HeatMapLookupItem.addAll(HeatMapLookupItems);
	}

	public int indexOfHeatMapLookupItem(HeatMapLookupItem HeatMapLookupItem)
	{
		return m_HeatMapLookupItem.indexOf(HeatMapLookupItem);
	}

	public void removeHeatMapLookupItem(HeatMapLookupItem HeatMapLookupItem)
	{
		m_HeatMapLookupItem.remove(HeatMapLookupItem);
	}

	/**
	 * Removes every item that equals any member of the given collection.
	 */
	public void removeAllHeatMapLookupItems(Collection HeatMapLookupItems)
	{
		m_HeatMapLookupItem.removeAll(HeatMapLookupItems);
	}

	public void removeAllHeatMapLookupItems()
	{
		m_HeatMapLookupItem.clear();
	}

	public HeatMapLookupItem getHeatMapLookupItem(int index)
	{
		return m_HeatMapLookupItem.get(index);
	}

	public int getHeatMapLookupItemCount()
	{
		return m_HeatMapLookupItem.size();
	}

	public Iterator<HeatMapLookupItem> getHeatMapLookupItemIterator()
	{
		return m_HeatMapLookupItem.iterator();
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter this chart type.
	 * setHeatMapLookupItemList likewise adopts the caller's list as it is.
	 */
	public List<HeatMapLookupItem> getHeatMapLookupItemList()
	{
		return m_HeatMapLookupItem;
	}

	public void setHeatMapLookupItemList(List<HeatMapLookupItem> HeatMapLookupItem)
	{
		m_HeatMapLookupItem = HeatMapLookupItem;
	}

	/**
	 * Starts empty. The list order is the order in which the reader adds items and the order in
	 * which the writer emits them.
	 */
	protected List<HeatMapLookupItem> m_HeatMapLookupItem = new ArrayList<HeatMapLookupItem>();

	public double getLowerBound()
	{
		return m_LowerBound;
	}

	public void setLowerBound(double lowerBound)
	{
		m_LowerBound = lowerBound;
	}

	/**
	 * Stays 0.0 until it is set; the reader fills it from the lower-bound attribute, and
	 * m_UpperBound from upper-bound.
	 */
	protected double m_LowerBound;

	public double getUpperBound()
	{
		return m_UpperBound;
	}

	public void setUpperBound(double upperBound)
	{
		m_UpperBound = upperBound;
	}

	protected double m_UpperBound;

	public String getPaintScale()
	{
		return m_PaintScale;
	}

	public void setPaintScale(String paintScale)
	{
		m_PaintScale = paintScale;
	}

	protected String m_PaintScale;

	public String getDefaultPaint()
	{
		return m_DefaultPaint;
	}

	public void setDefaultPaint(String defaultPaint)
	{
		m_DefaultPaint = defaultPaint;
	}

	protected String m_DefaultPaint;

	public HeatMapXYType deepCopy()
	{
		// The no-arg constructor is used, so the copy is not registered with any chart.
		HeatMapXYType copy = new HeatMapXYType();
		copyInto(copy);
		return copy;
	}

	protected void copyInto(HeatMapXYType copy)
	{
		super.copyInto(copy);
		copy.m_LowerBound = m_LowerBound;
		copy.m_UpperBound = m_UpperBound;
		copy.m_PaintScale = m_PaintScale;
		copy.m_DefaultPaint = m_DefaultPaint;
		if (m_XSource != null)
		{
			copy.m_XSource = m_XSource.deepCopy();
		}
		if (m_YSource != null)
		{
			copy.m_YSource = m_YSource.deepCopy();
		}
		if (m_ZSource != null)
		{
			copy.m_ZSource = m_ZSource.deepCopy();
		}
		if (m_HeatMapXYUi != null)
		{
			copy.m_HeatMapXYUi = m_HeatMapXYUi.deepCopy();
		}
		// A fresh list keeps the copy from sharing items with the original; each item is
		// deep-copied in its original order.
		copy.m_HeatMapLookupItem = new ArrayList<HeatMapLookupItem>();
		for (HeatMapLookupItem child : m_HeatMapLookupItem)
		{
			copy.addHeatMapLookupItem(child.deepCopy());
		}
	}
}
