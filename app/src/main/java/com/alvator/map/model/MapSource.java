package com.alvator.map.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Base of the sources a map or layer takes its shapes from (shapefile, data source, basic). It
 * holds no attributes of its own; each kind keeps its location and gives it as its config.
 */
public abstract class MapSource implements IBean
{
	protected boolean m_IsLoaded;

	public static boolean isHidden(String attrName)
	{
		return false;
	}

	public String getTagName()
	{
		return "mapsource";
	}

	public void loaded()
	{
		m_IsLoaded = true;
	}

	public void dispose()
	{
	}

	public void copyAttrs(Element elem)
	{
	}

	/**
	 * A new instance of the runtime class; subclasses copy their own fields into it.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		try
		{
			return getClass().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new InstantiationException(e.toString());
		}
	}

	public abstract MapSource deepCopy();

	protected void copyInto(MapSource anObject)
	{
	}

	/**
	 * The source's location, e.g. the shp url.
	 */
	public abstract String getConfig();

	public abstract void setConfig(String config);
}
