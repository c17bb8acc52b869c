/*
 * Blanks values that repeat per key: hideDuplicate returns an empty string when data equals the
 * last value stored for that key, otherwise stores and returns it; rememberDuplicate stores
 * without checking, and reset forgets every key.
 */
package com.alvator.report2.logical;

import java.util.HashMap;
import java.util.Map;

/** Simple class used for hiding duplicate data
 */
public class DuplicateDetector
{
	//-----------------------------------------
	public DuplicateDetector()
	{
	}
    
	//-----------------------------------------
	public String hideDuplicate(Object key, String data)
	{
		String dupe = m_Map.get(key); // Could be null if never hit before.
		if (dupe != null)
		{	
			if (dupe.equals(data) == true)
			{
				// For example, hideDuplicate(k, "A") twice returns "A", then "".
				return "";
			}
		}
		// A first or differing value replaces the stored one, so each check compares only against
		// the most recent value.
		m_Map.put(key, data);
		return data;
	}

	//-----------------------------------------
	public void rememberDuplicate(Object key, String data)
	{
		m_Map.put(key, data);
	}

	//-----------------------------------------
	public void reset()
	{
		m_Map.clear();
	}

	//-----------------------------------------
	private Map<Object, String> m_Map = new HashMap<Object, String>();
}
