package com.alvator.sax;

import com.alvator.arch.ElxLoggerJ;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Routes SAX events to a child delegate for the duration of one element and its subtree, counting
 * depth to know when that element closes.
 */
public abstract class BasicSAXDelegate extends DefaultHandler implements SAXDelegate
	{
	protected SAXDelegate m_Delegate;
	protected int	  m_Count;
	protected boolean	m_AttributesInitialized;

	public abstract Object	getObject();

	/**
	 * initAttributes is provided for SAXDelegates which handle some attributes but
	 * not others. By default it sets the m_AttributesInitialized flag to true. If an
	 * inheriting subclass overrides this method, it should also set the flag to true.
	 */
	protected void initAttributes(Attributes attrs)
		{
		m_AttributesInitialized = true;
		}

	public void startElement(String pNS, String pName, String pRawName, Attributes atts) throws SAXException
		{
		// The prefix is removed from the raw name, so "x:item" is handled as "item".
		int	l_Index = pRawName.indexOf(":");
		String l_Name;
		if (l_Index >= 0)
			l_Name = pRawName.substring(l_Index+1);
		else
			l_Name = pRawName;
		if (m_Delegate != null)
			{
			m_Count++;
			m_Delegate.startElement(pNS, l_Name, pRawName, atts);
			}
		else
			{
			// A subclass may set m_Delegate here; that delegate also gets this starting element,
			// and the count begins at 1.
			doStart(l_Name, atts);
			if (m_Delegate != null)
				{
				m_Delegate.startElement(pNS, l_Name, pRawName, atts);
				m_Count = 1;
				}
			}
		}

	/** Subclasses should implement this method
	 *  to create a new delegate and set m_Delegate
	 *  when the given element begins.  They should
	 *  not call a super method
	 */
	protected void doStart(String p_Name, Attributes p_Attributes) {}

	public void endElement(String pNS, String pName, String pRawName) throws SAXException
		{
		int	l_Index = pRawName.indexOf(":");
		String l_Name;
		if (l_Index >= 0)
			l_Name = pRawName.substring(l_Index+1);
		else
			l_Name = pRawName;
		// Count above 1 means a nested element is closing inside the delegate; count 1 means the
		// delegate's own element is closing.
		if (m_Count > 1)
			{
			m_Delegate.endElement(pNS, l_Name, pRawName);
			m_Count--;
			}
		else if (m_Count == 1)
			{
			// The closing tag of the delegate's root element goes to doEnd, not to the delegate.
			doEnd(l_Name);
			m_Delegate = null;
			m_Count = 0;
			}
		}

	/** Subclasses should override this method
	 *  if they set m_Delegate when the given
	 *  element begins.  They should not call
	 *  a super method
	 */
	protected void doEnd(String p_EleName) {}

	public void characters(char[] chars, int start, int length) throws SAXException
		{
		if (m_Delegate != null)
			m_Delegate.characters(chars, start, length);
		}

	/**
	 * Returns 0 when the attribute is missing or not an integer, so 0 cannot be told apart from
	 * absent.
	 */
	protected static int getInt(Attributes atts, String pName)
		{
		String	sValue = atts.getValue(pName);
		if (sValue != null)
			{
			try
				{
				return Integer.parseInt(sValue);
				}
			catch (NumberFormatException e)
				{
				m_Log.warn("Can't read attribute "+pName+" : "+sValue);
				}
			}
		return 0;
		}

	protected final static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BasicSAXDelegate.class);
	}
