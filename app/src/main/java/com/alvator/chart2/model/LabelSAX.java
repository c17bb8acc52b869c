/*
 * Parses a label element. Character data outside any child is appended to the Label's text, and a
 * font child is delegated to FontSAX and stored when it closes.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LabelSAX extends BasicSAXDelegate
{
	protected Label m_Label;
	private String m_Tag;

	public LabelSAX() { this("label"); }

	public LabelSAX(String tag)
	{
		m_Tag = tag;
		setLabel(new Label());
	}

	public String getTag() { return m_Tag; }
	
	protected void setLabel(Label obj)
	{
		m_Label = obj;
	}

	public Object getObject() { return m_Label; }

	/**
	 * SAX may split one text run over several calls, so pieces are appended rather than set:
	 * starting from the empty default, "Sa" then "les" gives "Sales". While a child delegate is
	 * active, the characters go to it instead.
	 */
	public void characters(char ch[], int start, int length) throws SAXException
	{
		if(m_Delegate != null) m_Delegate.characters(ch, start, length);
		else
		{
			String s = new String(ch, start, length);
			m_Label.addText(s);
		}
	}

	protected void doStart(String qname, Attributes atts)
	{
		// Element's attrs
		if(!m_AttributesInitialized && qname.equals(m_Tag)) initAttributes(atts);
		else if(qname.equals("font")) m_Delegate = new FontSAX("font");
		else super.doStart(qname, atts);
	}

	protected void initAttributes(Attributes atts)
	{
		super.initAttributes(atts);
	}

	protected void doEnd(String qname)
	{
		if(qname.equals("font")) m_Label.setFont((Font) m_Delegate.getObject());
		else super.doEnd(qname);

	}
}
