/*
 * Builds one ControlSource while SAX parses its element. The first start of the expected tag loads
 * the attributes onto the object, character data is appended to its text unless a nested delegate
 * is active, and getObject hands back the finished object.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ControlSourceSAX extends BasicSAXDelegate
{
	public ControlSourceSAX()
	{
		this("control-source");
	}

	/**
	 * The tag name can be chosen, so the same parser can read a control source stored under
	 * another element name.
	 */
	public ControlSourceSAX(String _tag)
	{
		m_Tag = _tag;
		setControlSource(new ControlSource());
	}

	private String m_Tag;

	public String getTag()
	{
		return m_Tag;
	}

	protected ControlSource m_ControlSource;

	protected void setControlSource(ControlSource _controlSource)
	{
		this.m_ControlSource = _controlSource;
	}

	public Object getObject()
	{
		return m_ControlSource;
	}

	/**
	 * Text goes to the nested delegate while one is active; otherwise it is appended to this
	 * source's text through addText.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (m_Delegate != null)
		{
			m_Delegate.characters(ch, start, length);
		}
		else
		{
			String tmp = new String(ch, start, length);
			m_ControlSource.addText(tmp);
		}
	}

	/**
	 * Only the first start of the expected tag is read as this object's attributes. Once
	 * m_AttributesInitialized is true, even the same tag name is passed to the base class.
	 */
	protected void doStart(String qName, Attributes attrs)
	{
		if (!m_AttributesInitialized && qName.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else
		{
			super.doStart(qName, attrs);
		}
	}

	protected void initAttributes(Attributes attrs)
	{
		String attr;

		// Attributes that are missing set the field to null, so they replace any value set
		// earlier.
		m_ControlSource.setType(attrs.getValue("type"));

		m_ControlSource.setDataSource(attrs.getValue("datasource"));

		m_ControlSource.setField(attrs.getValue("field"));

		m_ControlSource.setOperation(attrs.getValue("operation"));

		// Only the exact string "Yes" gives true, so "yes" or "No" both give false. A missing
		// attribute leaves the current value unchanged.
		if ((attr = attrs.getValue("running-value")) != null)
		{
			boolean _runningValue = "Yes".equals(attr);
			m_ControlSource.setRunningValue(_runningValue);
		}

		m_ControlSource.setRange(attrs.getValue("range"));

		m_ControlSource.setURL(attrs.getValue("url"));

		m_ControlSource.setURLType(attrs.getValue("url-type"));

		m_ControlSource.setDisplayName(attrs.getValue("display-name"));

		super.initAttributes(attrs);
	}

	protected void doEnd(String qName)
	{
		super.doEnd(qName);
	}
}
