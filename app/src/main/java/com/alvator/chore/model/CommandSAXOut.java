/*
 * Writes a Command as a command element that carries xml:space="preserve" and the Task attributes,
 * then the Task children, and finally the command text as character data.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * CommandSAXOut.java
 *
 */


public class CommandSAXOut extends TaskSAXOut
{
	public String getTagName()
	{
		return "command";
	}

	public void output(ISAXOut out, IBean input)
	{
		Command bean = (Command)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		out.startElement(input.getTagName(),attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		// The text is written after any child elements, which matches CommandSAX appending every
		// text run that falls outside a delegate.
		out.characters(bean.getText());
		out.endElement(input.getTagName());
	}

	public void output(ISAXOut out, IBean input, String tagName)
	{
		Command bean = (Command)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		out.startElement(tagName,attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		out.characters(bean.getText());
		out.endElement(tagName);
	}

	public void buildAttributes(Command bean, AttributesImpl attrs)
	{
		// Added before the Task attributes so that it comes first; it asks XML readers to keep the
		// text's whitespace as written.
		attrs.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");
		super.buildAttributes(bean,attrs);
	}

	public void outputChild(ISAXOut out, Command bean)
	{
		super.outputChild(out,bean);
	}

	public void outputChildren(ISAXOut out, Command bean)
	{
		super.outputChildren(out,bean);
	}

}
