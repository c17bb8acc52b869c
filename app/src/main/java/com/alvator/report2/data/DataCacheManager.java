/*
 * Provides DataCache instances to AbstractDataCacheManager and resolves cache names. A string
 * starting with "=" is replaced by its script result; any other name passes through unchanged.
 */
package com.alvator.report2.data;

import com.alvator.data2.DataException;
import com.alvator.data2.DataTable;
import com.alvator.report2.logical.RenderStack;
import com.alvator.report2.script.ScriptEngine;

import java.util.Map;

public class DataCacheManager extends AbstractDataCacheManager
{
	@Override
	public Object getCacheName(Object name)
	{
		if (name instanceof String)
		{
			String sname = (String)name;
			if (sname.startsWith("="))
			{
				RenderStack rs = RenderStack.current();
				ScriptEngine se = rs.getScriptEngine();
				// The whole string, "=" included, goes to the engine's one-argument evaluate.
				name = se.evaluate(sname);
			}
		}
		return name;
	}

	@Override
	protected IDataCache newCache(DataTable dt)
	{
		// The cache takes its name from the table.
		return new DataCache(dt.getName(), dt);
	}

	@Override
	protected IDataCache newCache(String name, Map<String, String> map) throws DataException
	{
		return new DataCache(name, map);
	}
}
