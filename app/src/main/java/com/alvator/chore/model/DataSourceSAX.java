/*
 * Parses a datasource element into a DataSource and passes attribute reading and all other tags to
 * IdentifierSAX. DataLoopSAX creates it as the delegate for a nested source.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;

public class DataSourceSAX extends IdentifierSAX
{
	public DataSourceSAX()
	{
		this("datasource");
	}
	public DataSourceSAX(String tag)
	{
		m_Tag = tag;
		setDataSource(new DataSource());
	}
	public String getTag()
	{
		return m_Tag;
	}
	/**
	 * Registers the same object with the superclass so that Identifier attributes land on the
	 * DataSource this delegate returns.
	 */
	protected void setDataSource(DataSource dataSource)
	{
		m_DataSource = dataSource;
		setIdentifier(dataSource);
	}

	public Object getObject()
	{
		return m_DataSource;
	}
	protected void doStart(String tag, Attributes attrs)
	{
		if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
			initAttributes(attrs);
		else
			super.doStart(tag, attrs);
	}
	protected void initAttributes(Attributes attrs)
	{
		super.initAttributes(attrs);
	}
	protected void doEnd(String tag)
	{
		super.doEnd(tag);
	}
	private String m_Tag;
	protected DataSource m_DataSource;
}
