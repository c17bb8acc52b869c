/*
 * Holds a name and a value, both set at construction and returned unchanged by the getters.
 */
package com.alvator.sax;

/**
 * A named value.
 */
public class Property
	{
	public Property(String pTag, Object pValue)
		{
		m_Name = pTag;
		m_Value = pValue;
		}

	public String getName()
		{
		return m_Name;
		}

	public Object getValue()
		{
		return m_Value;
		}

	private String m_Name;
	private Object m_Value;
	}
