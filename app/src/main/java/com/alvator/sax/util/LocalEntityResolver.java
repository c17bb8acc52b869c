package com.alvator.sax.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the objects in memory, each under its own id.
 */
public class LocalEntityResolver implements EntityResolver
{
	private final Map<String, Object> m_Objects = new HashMap<String, Object>();

	public void setObject(String p_Id, Object p_Object)
	{
		m_Objects.put(p_Id, p_Object);
	}

	public String getKey(String p_Id)
	{
		return p_Id;
	}

	public void dispose()
	{
		m_Objects.clear();
	}
}
