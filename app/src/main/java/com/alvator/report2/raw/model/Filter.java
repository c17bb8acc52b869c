package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Bean for a filter element: optional field, when and enabled attributes plus the element's text,
 * read by FilterSAX and written by FilterSAXOut.
 */
public class Filter implements IBean
{
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Filter.class);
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
		return false;
	}

	public String getTagName() { return "filter"; }

	public void loaded() { m_IsLoaded = true; }
	public void dispose() { }

	/**
	 * Only attributes that are set are written; the text is not copied, and enabled is written as
	 * "Yes" or "No", matching what FilterSAX reads back.
	 */
	public void copyAttrs(final Element p_Element)
	{
		if (m_Field != null) { p_Element.setAttribute("field", m_Field); }
		if (m_When != null) { p_Element.setAttribute("when", m_When); }
		if (m_Enabled != null) { p_Element.setAttribute("enabled", m_Enabled ? "Yes" : "No"); }
	}

	/**
	 * Unlike deepCopy, this keeps the runtime subclass but leaves the text at its default empty
	 * string, so only the attributes carry over.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		Filter f = (Filter) getClass().newInstance();
		f.m_Field = m_Field;
		f.m_When = m_When;
		f.m_Enabled = m_Enabled;

		return f;
	}

	public String getValue() { return m_Text; }
	public void setValue(String p_Value) { m_Text = p_Value; }

	public String getField() { return m_Field; }
	public void setField(String p_Field) { m_Field = p_Field; }
	public String getWhen() { return m_When; }
	public void setWhen(String p_When) { m_When = p_When; }
	public Boolean isEnabled() { return m_Enabled; }
	public void setEnabled(Boolean p_Enabled) { m_Enabled = p_Enabled; }

	/**
	 * Adds the text to the existing data.  This allows for the XML parser
	 * to split data up in odd ways.
	 */
	public void addText(final String p_Text)
	{
    // Needed because SAX may deliver one text run in several characters calls; the null check
    // covers a prior setText(null).
    if (m_Text == null) { m_Text = p_Text; }
    else { m_Text += p_Text; }
	}

	public void setText(final String p_Text) { m_Text = p_Text; }
	public String getText() { return m_Text; }

	/***************************************************************************
	 * Members
	 **************************************************************************/

	protected String m_Field;
	protected String m_When;
	protected Boolean m_Enabled;

	/**
	 * Starts empty rather than null, so addText appends and FilterSAXOut writes empty characters
	 * when no text was read.
	 */
	protected String m_Text = "";

	public Filter deepCopy()
	{
		// Always builds a plain Filter, so a subclass loses its type and any extra state;
		// subclasses must override this and copyInto together.
		Filter f = new Filter();
		copyInto(f);

		return f;
	}

	protected void copyInto(Filter p_Filter)
	{
		p_Filter.m_Field = m_Field;
		p_Filter.m_When = m_When;
		p_Filter.m_Enabled = m_Enabled;
		p_Filter.m_Text = m_Text;
	}
}
