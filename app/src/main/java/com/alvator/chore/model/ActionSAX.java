package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * Reads an action element; name, enabled and notes are read by TaskSAX.
 */
public class ActionSAX extends TaskSAX
{
	public ActionSAX()
	{
		this("action");
	}
	public ActionSAX(String tag)
	{
		m_Tag = tag;
		m_Action = new Action();
		setTask(m_Action);
	}
	public Object getObject()
	{
		return m_Action;
	}
	protected void doStart(String tag, Attributes attrs)
	{
		if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
			initAttributes(attrs);
		else
			super.doStart(tag, attrs);
	}
	private String m_Tag;
	protected Action m_Action;
}
