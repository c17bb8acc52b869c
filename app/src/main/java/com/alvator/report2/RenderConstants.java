/*
 * Shared rendering constants: the RML and script XML namespaces, the mime-type key, and two
 * private-use Unicode characters, each also held as a one-character string.
 */
package com.alvator.report2;

import com.alvator.jdom.Namespace;

public interface RenderConstants
{
	String URI_RML = "http://www.alvator.com/ElixirReport/RML";

	Namespace NS_RML = Namespace.getNamespace("rml", URI_RML);

	String URI_SCRIPT = "http://www.alvator.com/ElixirReport/Script";

	Namespace NS_SCRIPT = Namespace.getNamespace("script", URI_SCRIPT);

	String MIME_TYPE = "mime-type";

	/*
	 * TODO: rename and write utilities to pad these values. 
	 */
	char PAGE_NUMBER = (char) 0xE000;
	char PAGE_COUNT = (char) 0xE001;
	/**
	 * Each string holds exactly one char, 0xE000 or 0xE001, for use where text is handled as
	 * strings.
	 */
	String PAGE_NUMBER_STRING = new String(new char [] { PAGE_NUMBER});
	String PAGE_COUNT_STRING = new String(new char [] { PAGE_COUNT});
}
