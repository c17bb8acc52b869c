/*
 * Reads a loop element into a Loop: the repeat count from the opening tag, everything else through
 * CompositeTaskSAX.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * Reads a loop element into a Loop; its tasks are read by CompositeTaskSAX.
 */
public class LoopSAX extends CompositeTaskSAX
{
	public LoopSAX()
	{
		this("loop");
	}
	public LoopSAX(String tag)
	{
		m_Tag = tag;
		setLoop(new Loop());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setLoop(Loop loop)
	{
		m_Loop = loop;
		setCompositeTask(loop);
	}
	public Object getObject()
	{
		return m_Loop;
	}
	protected void doStart(String tag, Attributes attrs)
	{
		// Only the loop's own start tag, before attributes are read, goes to initAttributes.
		// Nested tags, even another loop, go to the superclass.
		if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
			initAttributes(attrs);
		else
			super.doStart(tag, attrs);
	}
	protected void initAttributes(Attributes attrs)
	{
		// Kept as raw text with any ${...} left in place; a missing attribute gives null.
		m_Loop.setRepeatCount(attrs.getValue("repeat-count"));
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag)
	{
		super.doEnd(tag);
	}
	private String m_Tag;
	protected Loop m_Loop;
}
