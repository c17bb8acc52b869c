/*
 * Fills a TOCElementHolder while a SAX parser walks its XML element, building on ChunkSAX.
 * setTOCElementHolder must be called first, because every handler writes into that holder.
 * Attributes of the holder's own tag are read once, nested format and control-source elements are
 * parsed by delegates started in doStart, and doEnd attaches what they built. All other tags go to
 * ChunkSAX.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

/**
 *	SAX Table of Contents Element Holder.
**/
public class TOCElementHolderSAX
	extends ChunkSAX
{
	//------------------------------------------------------------------------------
	//---------------------------------Non-Properties-------------------------------
	//------------------------------------------------------------------------------
	private String m_Tag;
	
	protected TOCElementHolder m_TOCElementHolder;
	
	protected void setTOCElementHolder(TOCElementHolder holder)
	{
		m_TOCElementHolder = holder;
		setChunk(holder);
	}
	
	/**
	 *	Get the object described by the SAX element that is loaded.
	 *	@return TOCElementHolder instance.
	**/
	public Object getObject()
	{
		return m_TOCElementHolder;
	}
	
	protected void doStart(String qName, Attributes attrs)
	{
		if (!m_AttributesInitialized && qName.equals(m_Tag))
		{
			initAttributes(attrs);
		}
		else if (qName.equals("format"))
		{
			m_Delegate = new FormatSAX("format");
		}
		else if (qName.equals("control-source"))
		{
			m_Delegate = new ControlSourceSAX("control-source");
		}
		else
			super.doStart(qName, attrs);
	}
	
	protected void initAttributes(Attributes attrs)
	{
		String value;
		
		// Only the exact value "Yes" sets the flag true, and when the attribute is absent the
		// holder keeps its current value.
		if ((value = attrs.getValue("table-of-contents")) != null)
			m_TOCElementHolder.setTableOfContents("Yes".equals(value) ?
												  Boolean.TRUE : Boolean.FALSE);
		Locale locale = BeanUtil.buildLocale(attrs.getValue("locale"));
		if (locale != null)
			m_TOCElementHolder.setLocale(locale);
		super.initAttributes(attrs);
	}
	
	protected void doEnd(String qName)
	{
		if (qName.equals("format"))
			m_TOCElementHolder.setFormat((Format)m_Delegate.getObject());
		else if (qName.equals("control-source"))
			m_TOCElementHolder.setControlSource((ControlSource)m_Delegate.getObject());
		else
			super.doEnd(qName);
	}
}
