/*
 * Named string lookup through get, plus a deprecated getProperty that takes the same argument.
 */
package com.alvator.report2.js;

public interface IProperties
{
	public String get(String name);
	
	@Deprecated
	public String getProperty(String name);
}
