package com.alvator.chore.model;

import org.xml.sax.Attributes;

/**
 * Reads a attachment element into a Attachment; the name and the param children are read by IdentifierSAX.
 */
public class AttachmentSAX extends IdentifierSAX
{
	public AttachmentSAX()
	{
		this("attachment");
	}
	public AttachmentSAX(String tag)
	{
		m_Tag = tag;
		setAttachment(new Attachment());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setAttachment(Attachment identifier)
	{
		m_Attachment = identifier;
		setIdentifier(identifier);
	}
	public Object getObject()
	{
		return m_Attachment;
	}
	protected void doStart(String name, Attributes attributes)
	{
		if (!m_AttributesInitialized && name.equals(m_Tag))
			initAttributes(attributes);
		else
			super.doStart(name, attributes);
	}
	protected Attachment m_Attachment;
	private String m_Tag;
}
