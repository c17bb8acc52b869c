/*
 * Models a composite task bound to one DataSource that it owns. Loading, disposal and deep copying
 * are each passed on to that source after the CompositeTask step.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class DataLoop extends CompositeTask implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "data-loop";
	}
	public void loaded()
	{
		super.loaded();
		if (m_DataSource != null)
			m_DataSource.loaded();
	}
	public void dispose()
	{
		// Disposal releases the source and drops the reference, so getDataSource returns null
		// afterwards.
		if (m_DataSource != null)
		{
			if (m_DataSource != null)
				m_DataSource.dispose();
			m_DataSource = null;
		}
	}
	public void copyAttrs(Element elem)
	{
		super.copyAttrs(elem);
	}
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (DataLoop) super.shallowCopy();
	}
	public String getTypeName()
	{
		return "DataLoop";
	}
	public DataSource getDataSource()
	{
		return m_DataSource;
	}
	public void setDataSource(DataSource dataSource)
	{
		m_DataSource = dataSource;
	}
	/**
	 * When this loop's source is null, the copy keeps the new DataSource that its field
	 * initializer gave it.
	 */
	public DataLoop deepCopy()
	{
		DataLoop copy = new DataLoop();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(DataLoop copy)
	{
		super.copyInto(copy);
		if (m_DataSource != null)
			copy.m_DataSource = m_DataSource.deepCopy();
	}
	/**
	 * Starts non-null, so a freshly built loop always has a source to load and serialize.
	 */
	protected DataSource m_DataSource = new DataSource();
}
