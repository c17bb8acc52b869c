package com.alvator.arch.xml;

import java.io.Writer;

/**
 * SAX ContentHandler that writes the events it receives as XML text: David Megginson's public
 * domain XMLWriter (forceNSDecl, setOutput, startElement/endElement/characters shorthands, flush).
 */
public class XMLWriter extends com.megginson.sax.XMLWriter
{
	public XMLWriter()
	{
		super();
	}

	public XMLWriter(Writer writer)
	{
		super(writer);
	}
}
