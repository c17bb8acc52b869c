/*
 * Parses an echo element into an Echo and collects its character content as the element's text;
 * tag and attribute handling follow the TaskSAX rules.
 */
package com.alvator.chore.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EchoSAX extends TaskSAX
{
	public EchoSAX()
	{
		this("echo");
	}
	public EchoSAX(String tag)
	{
		m_Tag = tag;
		setEcho(new Echo());
	}
	public String getTag()
	{
		return m_Tag;
	}
	protected void setEcho(Echo echo)
	{
		m_Echo = echo;
		setTask(echo);
	}

	public Object getObject()
	{
		return m_Echo;
	}
	/**
	 * A SAX parser may split one run of text across several calls, so each chunk is appended.
	 * While a nested delegate is active, the text belongs to that child element and is forwarded
	 * to it instead.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (m_Delegate != null)
		{
			m_Delegate.characters(ch, start, length);
		}
		else
		{
			m_Echo.addText(new String(ch, start, length));
		}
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
	protected Echo m_Echo;
}
