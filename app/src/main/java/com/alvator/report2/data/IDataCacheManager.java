/*
 * Registry of caches keyed by objects. Callers resolve a raw name with getCacheName, then use the
 * result for hasCache, getCache and putCache, as ControlSourceProcessor does.
 */
package com.alvator.report2.data;

import com.alvator.data2.DataException;
import com.alvator.js.WrapWithDoPrivileged;

import java.util.Map;

@WrapWithDoPrivileged
public interface IDataCacheManager
{
	IDataCache loadCache(String name, Map<String, String> params) throws DataException;

	IDataCache loadCache(String dataSourceName, Object name, Map<String, String> params)
			throws DataException;

	Object getCacheName(Object name);

	boolean hasCache(Object name);

	IDataCache getCache(Object name) throws DataException;

	void putCache(Object name, IDataCache dc);

	void removeCache(Object name);
}
