/*
 * Parses a command element into a Command and collects its character data as the command text;
 * nested elements go to TaskSAX.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * CommandSAX.java
 *
 */


public class CommandSAX extends TaskSAX
{
	private String m_Tag;
	protected Command m_Command;

	public CommandSAX()
	{
		this("command");
	}

	public CommandSAX(String tag)
	{
		m_Tag = tag;
		setCommand(new Command());
	}

	public String getTag()
	{
		return m_Tag;
	}

	protected void setCommand(Command command)
	{
		m_Command = command;
		setTask(m_Command);
	}

	public Object getObject()
	{
		return m_Command;
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// While a nested element's delegate is active, the text belongs to that element, not to
		// the command.
		if (m_Delegate != null)
		{
			m_Delegate.characters(ch,start,length);
		}
		else
		{
			// SAX may deliver one run of text in several calls, so each piece is appended rather
			// than set.
			m_Command.addText(new String(ch,start,length));
		}
	}

	protected void doStart(String name, Attributes attrs)
	{
		if (!m_AttributesInitialized && name.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else super.doStart(name,attrs);
	}

	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}

	protected void doEnd(String name)
	{
		super.doEnd(name);
	}

}
