package com.alvator.report2.data;

import com.alvator.data2.DataException;
import com.alvator.data2.DataTable;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDataCacheManager implements IDataCacheManager
{
	/**
	 * Load a cache based on the offsets.
	 */
	public IDataCache loadCache(String name, Map<String, String> offsets)
	throws DataException
	{
		return loadCache(name, name, offsets);
	}

	/**
	 * The cache is stored under key, which may differ from name; a repeated key replaces the old
	 * cache.
	 */
	public IDataCache loadCache(String name, Object key, Map<String, String> offsets)
	throws DataException
	{
		IDataCache cache = newCache(name, offsets);
		m_Caches.put(key, cache);
		return cache;
	}

	/**
	 * Get the name of the cache corresponding to the supplied metadata
	 * object, for example a DataSourceElement.
	 */
	public abstract Object getCacheName(Object key);

	/**
	 * Looks up by the mapped cache name, not by the key itself.
	 */
	public boolean hasCache(Object key)
	{
		return m_Caches.containsKey(getCacheName(key));
	}

	/**
	 * Return the named or corresponding cache.
	 */
	public IDataCache getCache(Object key)
	throws DataException
	{
		IDataCache cache = m_Caches.get(getCacheName(key));
		if (cache == null)
		{
			cache = loadCache(String.valueOf(key), getCacheName(key), new HashMap<String, String>());
		}
		return cache;
	}

	/**
	 * Store a cache under the given key.
	 */
	public void putCache(Object key, IDataCache cache)
	{
		m_Caches.put(key, cache);
	}

	/**
	 * Stores the cache under the table's name.
	 */
	public void putCache(DataTable table)
	{
		m_Caches.put(table.getName(), newCache(table));
	}

	public void removeCache(Object key)
	{
		m_Caches.remove(key);
	}

	protected abstract IDataCache newCache(String name, Map<String,String> offsets)
	throws DataException;

	protected abstract IDataCache newCache(DataTable table);

	protected Map<Object, IDataCache> m_Caches = new HashMap<Object, IDataCache>();
}
