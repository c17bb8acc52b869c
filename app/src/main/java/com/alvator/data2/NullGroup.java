/*
 * Singleton that compares equal to null and to itself, and as receiver ranks above any Comparable
 * value.
 */
package com.alvator.data2;

public class NullGroup implements Comparable<Object>
{
	private NullGroup() {};

	public int compareTo(Object o)
	{
		if (o == this || o == null) return 0;
		if (o instanceof NullGroup) return 0;
		return o instanceof Comparable<?> ? 1 : -1;
	}

	
	public static final NullGroup INSTANCE = new NullGroup(); 
	
}
