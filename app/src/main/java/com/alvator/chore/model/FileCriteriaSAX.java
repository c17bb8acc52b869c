/*
 * Parses a file-criteria element into a FileCriteria by reading its type, when and value
 * attributes; any other tag goes to BasicSAXDelegate.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class FileCriteriaSAX extends BasicSAXDelegate
{
	public FileCriteriaSAX()
	{
		this("file-criteria");
	}
	public FileCriteriaSAX(String tag)
	{
		m_Tag = tag;
		setFileCriteria(new FileCriteria());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setFileCriteria(FileCriteria fileCriteria)
	{
		m_FileCriteria = fileCriteria;
	}

	public Object getObject()
	{
		return m_FileCriteria;
	}
	protected void doStart(String tag, Attributes attrs)
	{
		if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
			initAttributes(attrs);
		else
			super.doStart(tag, attrs);
	}
	/**
	 * Attributes.getValue returns null for a missing attribute, so an absent attribute clears its
	 * field, including the empty default of when.
	 */
	protected void initAttributes(Attributes attrs)
	{
		m_FileCriteria.setTest(attrs.getValue("type"));
		m_FileCriteria.setWhen(attrs.getValue("when"));
		m_FileCriteria.setValue(attrs.getValue("value"));
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag)
	{
		super.doEnd(tag);
	}
	private String m_Tag;
	protected FileCriteria m_FileCriteria;
}
