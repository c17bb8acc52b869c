/*
 * Represents a data source as an Identifier with its own tag name and copy methods; all of its
 * data lives in the superclass.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class DataSource extends Identifier implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "datasource";
	}
	public void loaded()
	{
		super.loaded();
	}
	public void dispose()
	{
	}
	public void copyAttrs(Element elem)
	{
		super.copyAttrs(elem);
	}
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (DataSource) super.shallowCopy();
	}
	/**
	 * Always yields a plain DataSource, with the Identifier fields filled in by copyInto.
	 */
	public DataSource deepCopy()
	{
		DataSource copy = new DataSource();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(DataSource copy)
	{
		super.copyInto(copy);
	}
}
