package com.alvator.sax.util;

/**
 * Holds objects written out by reference while beans are output: each under the key getKey gives
 * for its id.
 */
public interface EntityResolver
{
	void setObject(String p_Id, Object p_Object);

	String getKey(String p_Id);

	/**
	 * Releases the objects held.
	 */
	void dispose();
}
