/*
 * Reads an ant element into an Ant. The target comes from the opening tag's attributes, and an
 * ant-file child is read by a nested AntFileSAX; other tags go to TaskSAX.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * Reads an ant element: the target attribute, and the ant-file child by its own delegate.
 */
public class AntSAX extends TaskSAX
{
	public AntSAX()
	{
		this("ant");
	}
	public AntSAX(String tag)
	{
		m_Tag = tag;
		setAnt(new Ant());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setAnt(Ant ant)
	{
		m_Ant = ant;
		setTask(ant);
	}
	public Object getObject()
	{
		return m_Ant;
	}
	protected void doStart(String tag, Attributes attrs)
	{
		// Only this reader's own start tag, while m_AttributesInitialized is false, goes to
		// initAttributes; later tags fall through.
		if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
			initAttributes(attrs);
		else if (tag.equals("ant-file"))
			m_Delegate = new AntFileSAX("ant-file");
		else
			super.doStart(tag, attrs);
	}
	protected void initAttributes(Attributes attrs)
	{
		// A missing attribute gives null, which means the build file's default target.
		m_Ant.setTarget(attrs.getValue("target"));
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag)
	{
		// The delegate is the AntFileSAX made at the ant-file start tag, and its result replaces
		// the task's default build file.
		if (tag.equals("ant-file"))
			m_Ant.setAntFile((AntFile) m_Delegate.getObject());
		else
			super.doEnd(tag);
	}
	private String m_Tag;
	protected Ant m_Ant;
}
