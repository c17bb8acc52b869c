package com.alvator.sax;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.sax.util.EntityResolver;

import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Interface implemented by all classes which output SAX values.
 *
 * @see AbstractSAXOut
 */
public interface ISAXOut
	{
	/**
	 * pName is a local name; the implementation adds any namespace prefix.
	 */
	void startElement(String pName, Attributes atts);

	void characters(String pCharacters);

	/**
	 * Must match an earlier startElement so nesting and indentation stay balanced.
	 */
	void endElement(String pName);

	void output(Object p_Object);

	void output(Object p_Object, String p_Name);

	/**
	 * Outputs each element in turn; null elements are skipped.
	 */
	void output(Iterator<?> p_Iter);

	ContentHandler getContentHandler();

	ElxLoggerJ getLog();

	EntityResolver getEntityResolver();

	/**
	 * Sets information for resolution of stub objects.
	 * @param p_Id The unique key identifying the stub to be replaced.
	 * @param p_Object Object used in the resolution of stubs with the specified key
	 */
	void setObject(String p_Id, Object p_Object);

	/**
	 * Determines the specific key used to store contextual information for the SAX output process.
	 * @param p_Id The look-up value.
	 * @return String key as stored.
	 */
	String getKey(String p_Id);
	}
