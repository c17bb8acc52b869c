/*
 * Holds the settings of a number or date format: digit limits, grouping, the decimal separator, an
 * optional custom pattern, date and time style names and an attached java.text.Format instance.
 * Setters fill the values (FormatSAX does this from XML attributes), and getters or copyAttrs read
 * them back out. There are two copy paths: shallowCopy keeps the runtime subclass, while deepCopy
 * always builds a plain Format and fills it through copyInto.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;
import com.alvator.util.format.IFormat;

public class Format implements IBean, IFormat
{
	/**
	 * One logger is shared by every Format instance; the three static helpers below only forward
	 * messages to it.
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Format.class);
	protected static void logError(String message)
	{
		m_Log.error(message);
	}
	protected static void logError(String message, Throwable throwable)
	{
		m_Log.error(message, throwable);
	}
	protected static void logInfo(String message)
	{
		m_Log.info(message);
	}

///////////////////////////////////////////////////////////////////////////////
// Local variables
///////////////////////////////////////////////////////////////////////////////
	protected boolean m_IsLoaded;      // Track first loaded event

	/**
	 * Checks if the extra properties for this object should be hidden in the properties sheet.
	 *
	 *@param p_Name Name of extra attribute (column) to check
	 *@return If the named extra attribute should be hidden
	 */
	public static boolean isHidden(String p_Name)
	{
		// No name is ever hidden, whatever is passed.
		return false;
	}

	public String getTagName() { return "format"; }

	public void loaded() { m_IsLoaded = true; }
	public void dispose() { }

	/**
	 * Integer and boolean settings are always written because they have defaults, and booleans
	 * become "Yes" or "No"; the string settings are written only when non-null. m_Formatter is
	 * never written.
	 */
	public void copyAttrs(final Element p_Element)
	{
		if (m_Type != null) { p_Element.setAttribute("type", m_Type); }
		p_Element.setAttribute("min-integer-digits", Integer.toString(m_MinIntegerDigits));
		p_Element.setAttribute("max-integer-digits", Integer.toString(m_MaxIntegerDigits));
		p_Element.setAttribute("min-fraction-digits", Integer.toString(m_MinFractionDigits));
		p_Element.setAttribute("max-fraction-digits", Integer.toString(m_MaxFractionDigits));
		p_Element.setAttribute("grouping-used",  m_GroupingUsed ? "Yes" : "No");
		p_Element.setAttribute("grouping-size", Integer.toString(m_GroupingSize));
		p_Element.setAttribute("decimal-separator-always-shown",  m_DecimalSeparatorAlwaysShown ? "Yes" : "No");
		if (m_CustomPattern != null) { p_Element.setAttribute("custom-pattern", m_CustomPattern); }
		if (m_DateFormat != null) { p_Element.setAttribute("date-format", m_DateFormat); }
		if (m_TimeFormat != null) { p_Element.setAttribute("time-format", m_TimeFormat); }
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		// getClass().newInstance() creates the runtime class, so a subclass stays a subclass; it
		// needs an accessible no-arg constructor or it throws one of the declared exceptions. Only
		// the fields listed below are copied, and fields added by a subclass keep their own
		// defaults.
		Format f = (Format) getClass().newInstance();

		f.m_Type = m_Type;
		f.m_MinIntegerDigits = m_MinIntegerDigits;
		f.m_MaxIntegerDigits = m_MaxIntegerDigits;
		f.m_MinFractionDigits = m_MinFractionDigits;
		f.m_MaxFractionDigits = m_MaxFractionDigits;
		f.m_GroupingUsed = m_GroupingUsed;
		f.m_GroupingSize = m_GroupingSize;
		f.m_DecimalSeparatorAlwaysShown = m_DecimalSeparatorAlwaysShown;
		f.m_CustomPattern = m_CustomPattern;
		f.m_DateFormat = m_DateFormat;
		f.m_TimeFormat = m_TimeFormat;
		// The formatter is shared by reference, so both objects use the same java.text.Format
		// instance.
		f.m_Formatter = m_Formatter;

		return f;
	}

	@Override
	public String getType() { return m_Type; }
	@Override
	public void setType(String p_Type) { m_Type = p_Type; }

	@Override
	public int getMinIntegerDigits() { return m_MinIntegerDigits; }
	@Override
	public void setMinIntegerDigits(int p_MinIntegerDigits) { m_MinIntegerDigits = p_MinIntegerDigits; }
	@Override
	public int getMaxIntegerDigits() { return m_MaxIntegerDigits; }
	@Override
	public void setMaxIntegerDigits(int p_MaxIntegerDigits) { m_MaxIntegerDigits = p_MaxIntegerDigits; }
	@Override
	public int getMinFractionDigits() { return m_MinFractionDigits; }
	@Override
	public void setMinFractionDigits(int p_MinFractionDigits) { m_MinFractionDigits = p_MinFractionDigits; }
	@Override
	public int getMaxFractionDigits() { return m_MaxFractionDigits; }
	@Override
	public void setMaxFractionDigits(int p_MaxFractionDigits) { m_MaxFractionDigits = p_MaxFractionDigits; }
	@Override
	public boolean isGroupingUsed() { return m_GroupingUsed; }
	@Override
	public void setGroupingUsed(boolean p_GroupingUsed) { m_GroupingUsed = p_GroupingUsed; }
	@Override
	public int getGroupingSize() { return m_GroupingSize; }
	@Override
	public void setGroupingSize(int p_GroupingSize) { m_GroupingSize = p_GroupingSize; }
	@Override
	public boolean isDecimalSeparatorAlwaysShown() { return m_DecimalSeparatorAlwaysShown; }
	@Override
	public void setDecimalSeparatorAlwaysShown(boolean p_DecimalSeparatorAlwaysShown) { m_DecimalSeparatorAlwaysShown = p_DecimalSeparatorAlwaysShown; }
	@Override
	public String getCustomPattern() { return m_CustomPattern; }
	@Override
	public void setCustomPattern(String p_CustomPattern) { m_CustomPattern = p_CustomPattern; }
	@Override
	public String getDateFormat() { return m_DateFormat; }
	@Override
	public void setDateFormat(String p_DateFormat) { m_DateFormat = p_DateFormat; }
	@Override
	public String getTimeFormat() { return m_TimeFormat; }
	@Override
	public void setTimeFormat(String p_TimeFormat) { m_TimeFormat = p_TimeFormat; }

	/**
	 * Get the java formatter held by this format, may be null.
	 */
	@Override
	public java.text.Format getFormatter() { return m_Formatter; }
	@Override
	public void setFormatter(java.text.Format p_Formatter) { m_Formatter = p_Formatter; }

	/***************************************************************************
	 * Members
	 **************************************************************************/

	protected String m_Type = "None";
	/**
	 * These defaults stay in place for any numeric or boolean attribute that the XML leaves out,
	 * because FormatSAX sets those settings only when the attribute is present.
	 */
	protected int m_MinIntegerDigits = 1;
	protected int m_MaxIntegerDigits = 12;
	protected int m_MinFractionDigits = 2;
	protected int m_MaxFractionDigits = 2;
	protected boolean m_GroupingUsed = true;
	protected int m_GroupingSize = 3;
	protected boolean m_DecimalSeparatorAlwaysShown = true;
	protected String m_CustomPattern;
	/**
	 * "Short" lasts only until FormatSAX reads an element, because it sets the date and time
	 * formats even when the attributes are absent, and an absent attribute becomes null.
	 */
	protected String m_DateFormat = "Short";
	protected String m_TimeFormat = "Short";
	/**
	 * transient keeps the formatter out of Java serialization, and neither copyAttrs nor
	 * FormatSAXOut writes it, so it exists only in memory.
	 */
	protected transient java.text.Format m_Formatter;

	/**
	 * Creates a new instance holding copies of all values
	 */
	public Format deepCopy()
	{
		// This always returns a plain Format, even when called on a subclass, unlike shallowCopy.
		Format f = new Format();
		copyInto(f);

		return f;
	}

	/**
	 * Copies the same twelve fields as shallowCopy, including the shared formatter reference;
	 * because the method is protected, a subclass can override it to copy its own fields.
	 */
	protected void copyInto(Format p_Format)
	{
		p_Format.m_Type = m_Type;
		p_Format.m_MinIntegerDigits = m_MinIntegerDigits;
		p_Format.m_MaxIntegerDigits = m_MaxIntegerDigits;
		p_Format.m_MinFractionDigits = m_MinFractionDigits;
		p_Format.m_MaxFractionDigits = m_MaxFractionDigits;
		p_Format.m_GroupingUsed = m_GroupingUsed;
		p_Format.m_GroupingSize = m_GroupingSize;
		p_Format.m_DecimalSeparatorAlwaysShown = m_DecimalSeparatorAlwaysShown;
		p_Format.m_CustomPattern = m_CustomPattern;
		p_Format.m_DateFormat = m_DateFormat;
		p_Format.m_TimeFormat = m_TimeFormat;
		p_Format.m_Formatter = m_Formatter;
	}
}
