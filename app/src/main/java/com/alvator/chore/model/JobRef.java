package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * The job a call-job task runs (its name, a repository path), with the parameters passed to it.
 */
public class JobRef extends Identifier implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "job-ref";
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
		return (JobRef) super.shallowCopy();
	}
	public JobRef deepCopy()
	{
		JobRef copy = new JobRef();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(JobRef copy)
	{
		super.copyInto(copy);
	}
}
