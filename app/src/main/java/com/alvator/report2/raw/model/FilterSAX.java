package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles the I/O to the XML file for Filter
 */
public class FilterSAX extends BasicSAXDelegate
{
	/*************************************************************************
	 * Instance and Delegate Setup
	 ************************************************************************/

	private String m_Tag;                // tag used in document

	/**
	 * Defaults to the "filter" tag; the other constructor lets the same element be read under a
	 * different tag name.
	 */
	public FilterSAX()
	{
		this("filter");
	}

	public FilterSAX(String p_Tag)
	{
		m_Tag = p_Tag;

		setFilter(new Filter());
	}

	public String getTag() { return m_Tag; }

	/**
	 * Sets the Filter object to be used in parsing
	 */

	protected Filter m_Filter;

	protected void setFilter(Filter p_Filter)
	{
		m_Filter = p_Filter;
	}

	/**
	 * returns the object being parsed
	 */

	@Override
	public Object getObject()
	{
		return m_Filter;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Expected methods from BasicSAXDelegate
	//////////////////////////////////////////////////////////////////////////////

	/*************************************************************************
	 * Characters (PCDATA) processing (input)
	 ************************************************************************/

	public void characters(char[] p_Chars, int p_Start, int p_Length) throws SAXException
	{
		// While a nested delegate is active, text belongs to the child element and must not be
		// appended to this filter.
		if (m_Delegate != null)
		{
			m_Delegate.characters(p_Chars, p_Start, p_Length);
		}
		else
		{
			m_Filter.addText(new String(p_Chars, p_Start, p_Length));
		}
	}

	/*************************************************************************
	 * Beginning of Elements processing (input)
	 ************************************************************************/

	@Override
	protected void doStart(String p_Name, Attributes p_Attributes)
	{
		// Read this element's own attributes once, on its start tag

		if ( !m_AttributesInitialized && p_Name.equals(m_Tag))
		{
			// Only the first start tag with this name is taken as this filter's own; later or
			// differently named tags go to the base class as children.
			initAttributes(p_Attributes);
		}
		else
		{
			super.doStart(p_Name, p_Attributes);
		}
	}

	/**
	 *  Copies the XML attributes into the Filter.
	 */
	protected void initAttributes(Attributes p_Attributes)
	{
		m_Filter.setField(p_Attributes.getValue("field"));
		m_Filter.setWhen(p_Attributes.getValue("when"));
		String s = p_Attributes.getValue("enabled");
		if (s != null)
		{
			// Any value other than exactly "Yes", including "yes" or "true", becomes false; an
			// absent attribute leaves enabled null.
			m_Filter.setEnabled("Yes".equals(s) ? Boolean.TRUE : Boolean.FALSE);
		}

		// The base call is kept after the copy, and the guard in doStart depends on
		// m_AttributesInitialized, which the shown code never sets itself.
		super.initAttributes(p_Attributes);
	}

	/*************************************************************************
	 * (Ending) Elements processing (input)
	 ************************************************************************/

	@Override
	protected void doEnd(String p_Name)
	{
		super.doEnd(p_Name);
	}
}
