package com.alvator.sax;

import org.xml.sax.ContentHandler;

/**
 * ContentHandler which builds an object from the SAX events it receives.
 */
public interface SAXDelegate extends ContentHandler
	{
	/**
	 * Returns the object built from the events received so far.
	 */
	public Object getObject();
	}
