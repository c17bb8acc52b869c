/*
 * Parses a data-loop element into a DataLoop and hands a nested datasource element to a
 * DataSourceSAX delegate. When that element ends, the parsed source is stored on the loop; other
 * tags go to the CompositeTaskSAX handling.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

public class DataLoopSAX extends CompositeTaskSAX
{
	public DataLoopSAX()
	{
		this("data-loop");
	}
	public DataLoopSAX(String tag)
	{
		m_Tag = tag;
		setDataLoop(new DataLoop());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setDataLoop(DataLoop dataLoop)
	{
		m_DataLoop = dataLoop;
		setCompositeTask(dataLoop);
	}

	public Object getObject()
	{
		return m_DataLoop;
	}
	/**
	 * Only the first matching own tag initializes attributes; a later tag with the same name falls
	 * through to the superclass.
	 */
	protected void doStart(String tag, Attributes attrs)
	{
		if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
			initAttributes(attrs);
		else  if (tag.equals("datasource"))
		{
			m_Delegate = new DataSourceSAX("datasource");
		}
		else
			super.doStart(tag, attrs);
	}
	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag)
	{
		if (tag.equals("datasource"))
		{
			// The delegate created in doStart holds the finished DataSource here, and it replaces
			// the loop's default one.
			m_DataLoop.setDataSource((DataSource) m_Delegate.getObject());
		}
		else
			super.doEnd(tag);
	}
	private String m_Tag;
	protected DataLoop m_DataLoop;
}
