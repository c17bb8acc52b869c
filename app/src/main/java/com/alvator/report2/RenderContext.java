/*
 * Abstract base that keeps a string-keyed object cache for rendering. The cache is the caller's
 * map when one is given, or a new HashMap otherwise. dispose flushes every cached AWT Image,
 * empties the map and drops it, so the cache methods cannot be used afterwards.
 */
package com.alvator.report2;

import com.alvator.arch.IDisposable;

import java.awt.Image;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class RenderContext implements RenderConstants, IDisposable
{
	protected RenderContext(Map<String,Object> cache)
	{
		if (cache != null)
		{
			m_Cache = cache;
		}
		else
		{
			m_Cache = new HashMap<String, Object>();
		}
	}
	
	public void setCache(String id, Object obj)
	{
		m_Cache.put(id, obj);
	}
	
	public Object getCache(String id)
	{
		return m_Cache.get(id);
	}
	
	public void dispose()
	{
		disposeCache();
		// When the caller supplied the map, this also empties that caller's map.
		m_Cache.clear();
		m_Cache = null;
	}
	
	public void disposeCache()
	{
		Iterator<Object>it = m_Cache.values().iterator();

		while (it.hasNext())
		{
			Object obj = it.next();
			
			if (obj instanceof Image)
			{
				Image image = (Image)obj;
				image.flush();
			}
		}
	}

	protected Map<String,Object> m_Cache = null;
}
