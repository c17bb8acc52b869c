/*
 * Parses one format element from SAX events into the Format created by the constructor. On the
 * start tag that matches m_Tag, while the base delegate's m_AttributesInitialized flag is false,
 * initAttributes copies each attribute into the Format; every other start tag and each end tag
 * goes to BasicSAXDelegate. After parsing, getObject returns the filled Format. The second
 * constructor accepts another tag name, so the same parser can read format elements stored under
 * that name.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * This class handles the I/O to the XML file for Format
 */
public class FormatSAX extends BasicSAXDelegate
{
	/*************************************************************************
	 * Instance and Delegate Setup
	 ************************************************************************/

	private String m_Tag;                // tag used in document

	public FormatSAX()
	{
		this("format");
	}

	public FormatSAX(String p_Tag)
	{
		m_Tag = p_Tag;

		// Each parser gets its own fresh Format; a subclass can swap in another one through
		// setFormat before parsing starts.
		setFormat(new Format());
	}

	public String getTag() { return m_Tag; }

	/**
	 * Sets the Format object to be used in parsing
	 */

	protected Format m_Format;

	protected void setFormat(Format p_Format)
	{
		m_Format = p_Format;
	}

	/**
	 * returns the object being parsed
	 */

	@Override
	public Object getObject()
	{
		return m_Format;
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
			initAttributes(p_Attributes);
		}
		else
		{
			// Nested elements, and the matching tag once its attributes count as read, are left to
			// the base delegate.
			super.doStart(p_Name, p_Attributes);
		}
	}

	/**
	 *  Copies the XML attributes into the Format.  Numeric values given
	 *  with a "pt" suffix are multiplied by 20.
	 */
	protected void initAttributes(Attributes p_Attributes)
	{
		// This is set even when the attribute is absent, so a missing "type" replaces the default
		// "None" with null.
		m_Format.setType(p_Attributes.getValue("type"));
		// Every numeric attribute follows the same rule. A plain integer is used as is. A value
		// ending in "pt" has the suffix removed, is trimmed and is multiplied by 20, so "3pt"
		// gives 60 and "12 pt" gives 240. Any other text stores 0 without logging, and a "pt"
		// value with a bad number logs an error and also stores 0.
		String s = p_Attributes.getValue("min-integer-digits");
		if (s != null)
		{
			int i = 0;
			try
			{
				i = Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
				if (s.endsWith("pt"))
				{
					String sc = s.substring(0, s.length() - 2).trim();
					try
					{
						i = Integer.parseInt(sc) * 20;
					}
					catch (NumberFormatException e1)
					{
						m_Log.error("Can't process MinIntegerDigits : " + p_Attributes.getValue("min-integer-digits"));
					}
				}
			}
			// This setter runs on every path once the attribute exists, so a failed parse replaces
			// the default with 0.
			m_Format.setMinIntegerDigits(i);
		}
		s = p_Attributes.getValue("max-integer-digits");
		if (s != null)
		{
			int i = 0;
			try
			{
				i = Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
				if (s.endsWith("pt"))
				{
					String sc = s.substring(0, s.length() - 2).trim();
					try
					{
						i = Integer.parseInt(sc) * 20;
					}
					catch (NumberFormatException e1)
					{
						m_Log.error("Can't process MaxIntegerDigits : " + p_Attributes.getValue("max-integer-digits"));
					}
				}
			}
			m_Format.setMaxIntegerDigits(i);
		}
		s = p_Attributes.getValue("min-fraction-digits");
		if (s != null)
		{
			int i = 0;
			try
			{
				i = Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
				if (s.endsWith("pt"))
				{
					String sc = s.substring(0, s.length() - 2).trim();
					try
					{
						i = Integer.parseInt(sc) * 20;
					}
					catch (NumberFormatException e1)
					{
						m_Log.error("Can't process MinFractionDigits : " + p_Attributes.getValue("min-fraction-digits"));
					}
				}
			}
			m_Format.setMinFractionDigits(i);
		}
		s = p_Attributes.getValue("max-fraction-digits");
		if (s != null)
		{
			int i = 0;
			try
			{
				i = Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
				if (s.endsWith("pt"))
				{
					String sc = s.substring(0, s.length() - 2).trim();
					try
					{
						i = Integer.parseInt(sc) * 20;
					}
					catch (NumberFormatException e1)
					{
						m_Log.error("Can't process MaxFractionDigits : " + p_Attributes.getValue("max-fraction-digits"));
					}
				}
			}
			m_Format.setMaxFractionDigits(i);
		}
		s = p_Attributes.getValue("grouping-used");
		if (s != null)
		{
			// Only the exact text "Yes" means true; "yes", "true" or any other value turns
			// grouping off.
			m_Format.setGroupingUsed("Yes".equals(s));
		}
		s = p_Attributes.getValue("grouping-size");
		if (s != null)
		{
			int i = 0;
			try
			{
				i = Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
				if (s.endsWith("pt"))
				{
					String sc = s.substring(0, s.length() - 2).trim();
					try
					{
						i = Integer.parseInt(sc) * 20;
					}
					catch (NumberFormatException e1)
					{
						m_Log.error("Can't process GroupingSize : " + p_Attributes.getValue("grouping-size"));
					}
				}
			}
			m_Format.setGroupingSize(i);
		}
		s = p_Attributes.getValue("decimal-separator-always-shown");
		if (s != null)
		{
			// This uses the same exact-"Yes" rule as grouping-used.
			m_Format.setDecimalSeparatorAlwaysShown("Yes".equals(s));
		}
		// These three are set unconditionally, so a missing attribute leaves null in place of the
		// defaults, including the "Short" date and time styles.
		m_Format.setCustomPattern(p_Attributes.getValue("custom-pattern"));
		m_Format.setDateFormat(p_Attributes.getValue("date-format"));
		m_Format.setTimeFormat(p_Attributes.getValue("time-format"));

		// The base delegate's own attribute handling runs only after the Format has been filled.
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
