/*
 * Adds nothing to Identifier: each override calls the superclass. deepCopy builds a new Attachment
 * so that copyInto fills an object of the right type with the Identifier's fields.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * A file attached to a mail (its name, a repository path), with its parameters.
 */
public class Attachment extends Identifier implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "attachment";
	}
	public void loaded()
	{
		super.loaded();
	}
	public void copyAttrs(Element element)
	{
		super.copyAttrs(element);
	}
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (Attachment) super.shallowCopy();
	}
	public Attachment deepCopy()
	{
		Attachment copy = new Attachment();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(Attachment copy)
	{
		super.copyInto(copy);
	}
}
