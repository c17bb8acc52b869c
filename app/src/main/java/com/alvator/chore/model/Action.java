package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * An action task of a job file: a named task with no settings of its own.
 */
public class Action extends Task implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "action";
	}
	public void copyAttrs(Element elem)
	{
		super.copyAttrs(elem);
	}
	public String getTypeName()
	{
		return "Action";
	}
	public Action deepCopy()
	{
		Action copy = new Action();
		copyInto(copy);
		return copy;
	}
}
