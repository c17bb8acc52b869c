package com.alvator.sax;

/**
 * Interface implemented by classes which output specific bean
 * or tag values only.
 *
 * @see IBaseSAXOut same method used for outputting general
 * values Number, Date, String etc.
 */
public interface IBeanSAXOut
	{
	/**
	 * Return the output tagName for the current property.
	 *
	 * @return output tagName
	 */
	String getTagName();

	/**
	 * Writes the bean using this outputter's own tag name.
	 */
	void output(ISAXOut p_Out, IBean p_Bean);

	/**
	 * Same as output, but writes under p_TagName in place of the default tag.
	 */
	void output(ISAXOut p_Out, IBean p_Bean, String p_TagName);

	}
