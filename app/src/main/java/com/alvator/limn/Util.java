/*
 * Text helper that is true only for a non-null, non-empty string.
 */
package com.alvator.limn;

public class Util
{
	public static boolean notEmpty(String s)
	{
		return s != null && s.length() > 0;
	}
}
