package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * The build file an Ant task runs (its name, a repository path), with the properties set for the build as parameters.
 */
public class AntFile extends Identifier implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "ant-file";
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
		return (AntFile) super.shallowCopy();
	}
	public AntFile deepCopy()
	{
		AntFile copy = new AntFile();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(AntFile copy)
	{
		super.copyInto(copy);
	}
}
