/*
 * Holds a fixed pair of non-null strings, a name and a value, and orders pairs by name alone, so
 * two pairs with the same name compare as equal whatever their values.
 */
package com.alvator.data2.datasource;

public class Argument
	implements Comparable<Argument>
{
	public Argument (
		String name, String value)
	{
		assert name != null;
		assert value != null;

		m_Name = name;
		m_Value = value;
	}
	
	public String getName ()
	{
		return m_Name;
	}
	
	public String getValue ()
	{
		return m_Value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(
	 *    java.lang.Object
	 * )
	 */
	@Override
	public int compareTo (Argument arg0)
	{
		return m_Name.compareTo (arg0.m_Name);
	}
	
	private final String m_Name;
	private final String m_Value;
}
