package com.alvator.sax;

import java.io.Serializable;

/**
 * Interface implemented by beans which are output through SAX.
 *
 * @see IBeanSAXOut
 */
public interface IBean extends Serializable
	{
	/**
	 * Return the output tagName for the current property.
	 *
	 * @return output tagName
	 */
	String getTagName();

	/* Code to be executed after properties have been defined. */
	void loaded();

	/**
	 * Releases whatever the bean holds once it is no longer needed.
	 */
	void dispose();
	}
