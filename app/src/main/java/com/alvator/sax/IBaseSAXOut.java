package com.alvator.sax;

/**
 * Interface implemented by classes which output base class
 * values only - e.g. Number, Date, String etc.
 *
 * @see IBeanSAXOut same method used for outputting beans.
 */
public interface IBaseSAXOut
	{
	/**
	 * Return the output tagName for the current property.
	 *
	 * @return output tagName
	 */
	String getTagName();

	/**
	 * Writes p_Object using this outputter's own tag name.
	 */
	void output(ISAXOut p_Out, Object p_Object);

	/**
	 * Same as output, but writes under p_TagName in place of the default tag.
	 */
	void output(ISAXOut p_Out, Object p_Object, String p_TagName);

	}
