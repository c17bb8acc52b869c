package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * Reads a ant-file element into a AntFile; the name and the param children are read by IdentifierSAX.
 */
public class AntFileSAX extends IdentifierSAX
{
	public AntFileSAX()
	{
		this("ant-file");
	}
	public AntFileSAX(String tag)
	{
		m_Tag = tag;
		setAntFile(new AntFile());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setAntFile(AntFile identifier)
	{
		m_AntFile = identifier;
		setIdentifier(identifier);
	}
	public Object getObject()
	{
		return m_AntFile;
	}
	protected void doStart(String name, Attributes attributes)
	{
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(attributes);
		else
			super.doStart(name, attributes);
	}
	protected AntFile m_AntFile;
	private String m_Tag;
}
