/*
 * Models a task that holds a block of text, built up from pieces as parsing delivers them and
 * carried over on deep copy.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Echo extends Task implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "echo";
	}
	public void loaded()
	{
		super.loaded();
	}
	public void dispose()
	{
	}
	public void copyAttrs(Element elem)
	{
		super.copyAttrs(elem);
	}
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (Echo) super.shallowCopy();
	}
	public String getTypeName()
	{
		return "Echo";
	}
	/**
	 * Appends to the current text; because the field starts empty, the null branch only runs after
	 * setText(null). Example: the pieces "Hel" then "lo" give "Hello".
	 */
	public void addText(String text)
	{
		if (m_Text == null)
		{
			m_Text = text;
		}
		else
		{
			m_Text = m_Text + text;
		}
	}
	public void setText(String text)
	{
		m_Text = text;
	}
	public String getText()
	{
		return m_Text;
	}
	public Echo deepCopy()
	{
		Echo copy = new Echo();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(Echo copy)
	{
		super.copyInto(copy);
		copy.m_Text = m_Text;
	}
	protected String m_Text = "";
}
