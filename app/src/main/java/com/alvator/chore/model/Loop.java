package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Runs its tasks a number of times. The repeat count is kept as text, since it may hold
 * ${...} references substituted when the loop runs.
 */
public class Loop extends CompositeTask implements IBean
{
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "loop";
	}
	public void copyAttrs(Element elem)
	{
		if (m_RepeatCount != null)
			elem.setAttribute("repeat-count", m_RepeatCount);
		super.copyAttrs(elem);
	}
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		Loop copy = (Loop) super.shallowCopy();
		copy.m_RepeatCount = m_RepeatCount;
		return copy;
	}
	public String getTypeName()
	{
		return "Loop";
	}
	public String getRepeatCount()
	{
		return m_RepeatCount;
	}
	public void setRepeatCount(String repeatCount)
	{
		m_RepeatCount = repeatCount;
	}
	public Loop deepCopy()
	{
		Loop copy = new Loop();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(Loop copy)
	{
		super.copyInto(copy);
		copy.m_RepeatCount = m_RepeatCount;
	}
	protected String m_RepeatCount;
}
