package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class listens for SAX events and creates the corrosponding rtf object.
 */
public class RTFSAX extends LogicalElementSAX
{
	public RTFSAX()
	{
        this("rtf");
	}

	public RTFSAX(String tag)
	{
		m_Tag = tag;
		setRTF(new RTF());
	}

	public String getTag() { return m_Tag; }

	protected void setRTF(RTF rtf)
	{
		m_RTF = rtf;
		setLogicalElement(m_RTF);
	}

	public Object getObject()
	{
		return m_RTF;
	}

	// character data goes to the delegate if any, otherwise it is the RTF text
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (m_Delegate != null)
			m_Delegate.characters(ch, start, length);
		else
			m_RTF.addText(new String(ch, start, length) );
	}
	 
	/**
	 * Only the first element with this handler's tag supplies attributes; everything else goes to
	 * the base class.
	 */
	protected void doStart(String tag, Attributes atts)
	{
		if (!m_AttributesInitialized && tag.equals(m_Tag))
			initAttributes(atts); // get all the attributes
		else
			super.doStart(tag,atts);
	}

	// this gets all the attributes of the RTF element
	protected void initAttributes(Attributes atts)
	{
		// Show_As_Image changes only when present. Any value other than "Yes" counts as false.
		String mes = atts.getValue( "Show_As_Image" );
		if (mes != null)
			m_RTF.setShowAsImage("Yes".equals(mes));

		// call to the BASE CLASS
		super.initAttributes(atts);
	}

	protected void doEnd(String tag)
	{
		super.doEnd(tag);
	}

    // MEMBERS
    protected RTF m_RTF;
	private String m_Tag;
}
