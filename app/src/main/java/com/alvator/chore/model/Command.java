/*
 * Holds a task whose content is a block of text. While parsing, the text is built up piece by
 * piece, and it is copied along with the shared Task state.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Command.java
 *
 */


public class Command extends Task implements IBean
{
	public static boolean isHidden(String attrName)
	{
		return false;
	}

	public Command()
	{
	}

	public String getTagName()
	{
		return "command";
	}

	public void loaded() 
	{
		super.loaded();
	}

	public void dispose() 
	{
	}

	public void copyAttrs(Element root)
	{
		super.copyAttrs(root);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (Command)super.shallowCopy();
	}

	public Command(String text)
	{
		setText(text);
	}

	public String getTypeName()
	{
		return "Command";
	}

	// text

	public void addText(String text)
	{
		// m_Text starts non-null, so the first branch only runs after setText(null). Otherwise
		// pieces are joined, so "ls " followed by "-l" gives "ls -l".
		if (m_Text == null)
			m_Text = text;
		else m_Text += text;
	}

	public void setText(String text)
	{
		m_Text = text;
	}

	public String getText()
	{
		return m_Text;
	}

	protected String m_Text = "";

	public Command deepCopy()
	{
		Command o = new Command();
		copyInto(o);
		return o;
	}

	protected void copyInto(Command o)
	{
		super.copyInto(o);
		o.m_Text = m_Text;
	}

}
