/*
 * Holds number and date/time formatting settings for a chart as a bean, on top of the settings
 * inherited from AbstractFormat. The constructor supplies defaults, FormatSAX overwrites them from
 * an element's attributes, and FormatSAXOut and copyAttrs write them back, using "Yes"/"No" for
 * the two flags. Each copy and attribute method handles this class's fields and delegates to the
 * superclass for the inherited ones. The java.text.Format in m_Formatter is not written by
 * copyAttrs or FormatSAXOut and is transient, so it travels only through the copy methods.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;
import com.alvator.util.format.IFormat;

import java.util.Locale;

public class Format
    extends AbstractFormat
    implements IBean, IFormat
{

    // ---- Properties -----------------------------------------------
    public static boolean isHidden(String name) {
        // No property name is hidden; every name gives false.
        return false;
    }


    // ---- IBean Implementation -------------------------------------
    public Format() {
	// The inherited type starts as "None"; the numeric defaults allow 1 to 12 integer digits and
	// exactly 2 fraction digits, grouped in threes, with the decimal separator always shown, and
	// m_Locale and m_CustomPattern stay null.
	m_Type = "None";
	m_MinIntegerDigits = 1;
	m_MaxIntegerDigits = 12;
	m_MinFractionDigits = 2;
	m_MaxFractionDigits = 2;
	m_GroupingUsed = true;
	m_GroupingSize = 3;
	m_DecimalSeparatorAlwaysShown = true;
	m_DateFormat = "Short";
	m_TimeFormat = "Short";
    }

    public String getTagName() {
        return "format";
    }

    public void loaded() {
	super.loaded();
    }

    public void dispose() {
    }

    public void copyAttrs(Element roe) {
        // Locale, custom pattern and the date and time formats are written only when non-null; the
        // four digit counts, the grouping size and both flags are always written, the flags as
        // "Yes" or "No". super.copyAttrs adds the inherited attributes last.
        if (m_Locale != null)
            roe.setAttribute("locale", m_Locale.toString());
	roe.setAttribute("min-integer-digits", 
			 Integer.toString(m_MinIntegerDigits));
	roe.setAttribute("max-integer-digits", 
			 Integer.toString(m_MaxIntegerDigits));
	roe.setAttribute("min-fraction-digits", 
			 Integer.toString(m_MinFractionDigits));
	roe.setAttribute("max-fraction-digits", 
			 Integer.toString(m_MaxFractionDigits));
	roe.setAttribute("grouping-used", 
			 m_GroupingUsed ? "Yes" : "No");
	roe.setAttribute("grouping-size", 
			 Integer.toString(m_GroupingSize));
	roe.setAttribute("decimal-separator-always-shown", 
			 m_DecimalSeparatorAlwaysShown ? "Yes" : "No");
	if (m_CustomPattern != null)
            roe.setAttribute("custom-pattern", m_CustomPattern);
	if (m_DateFormat != null)
            roe.setAttribute("date-format", m_DateFormat);
	if (m_TimeFormat != null)
            roe.setAttribute("time-format", m_TimeFormat);
	super.copyAttrs(roe);
    }

    /**
     * Shallow copies a Format.
     */
    public Object shallowCopy() 
	throws InstantiationException, IllegalAccessException
    {
        // super.shallowCopy creates the copy and fills the inherited fields; the cast needs it to
        // return a Format. The locale and formatter references are shared, not duplicated, so both
        // beans use the same java.text.Format object.
        Format c = (Format)super.shallowCopy();
	c.m_Locale                        = m_Locale;                      
	c.m_MinIntegerDigits              = m_MinIntegerDigits;            
	c.m_MaxIntegerDigits              = m_MaxIntegerDigits;            
	c.m_MinFractionDigits             = m_MinFractionDigits;           
	c.m_MaxFractionDigits             = m_MaxFractionDigits;           
	c.m_GroupingUsed                  = m_GroupingUsed;                
	c.m_GroupingSize                  = m_GroupingSize;                
	c.m_DecimalSeparatorAlwaysShown   = m_DecimalSeparatorAlwaysShown; 
	c.m_CustomPattern                 = m_CustomPattern;               
	c.m_DateFormat                    = m_DateFormat;                  
	c.m_TimeFormat                    = m_TimeFormat;                  
	c.m_Formatter                     = m_Formatter;                   
        return c;
    }


    // ---- Members --------------------------------------------------
    protected Locale  m_Locale;
    protected int     m_MinIntegerDigits;
    protected int     m_MaxIntegerDigits;
    protected int     m_MinFractionDigits;
    protected int     m_MaxFractionDigits;
    protected boolean m_GroupingUsed;
    protected int     m_GroupingSize;
    protected boolean m_DecimalSeparatorAlwaysShown;
    protected String  m_CustomPattern;
    protected String  m_DateFormat;
    protected String  m_TimeFormat;
    /**
     * Transient, so Java serialization leaves it out and a deserialized Format has null here.
     */
    protected transient java.text.Format  m_Formatter;


    // ---- Getters/Setters ------------------------------------------
    public Locale  getLocale() {
	return m_Locale;
    }

    public void    setLocale(Locale v) {
	m_Locale = v;
    }

    public int     getMinIntegerDigits() {
	return m_MinIntegerDigits;
    }

    public void    setMinIntegerDigits(int v) {
	m_MinIntegerDigits = v;
    }

    public int     getMaxIntegerDigits() {
	return m_MaxIntegerDigits;
    }

    public void    setMaxIntegerDigits(int v) {
	m_MaxIntegerDigits = v;
    }

    public int     getMinFractionDigits() {
	return m_MinFractionDigits;
    }

    public void    setMinFractionDigits(int v) {
	m_MinFractionDigits = v;
    }

    public int     getMaxFractionDigits() {
	return m_MaxFractionDigits;
    }

    public void    setMaxFractionDigits(int v) {
	m_MaxFractionDigits = v;
    }

    public boolean isGroupingUsed() {
	return m_GroupingUsed;
    }

    public void    setGroupingUsed(boolean v) {
	m_GroupingUsed = v;
    }

    public int     getGroupingSize() {
	return m_GroupingSize;
    }

    public void    setGroupingSize(int v) {
	m_GroupingSize = v;
    }

    public boolean isDecimalSeparatorAlwaysShown() {
	return m_DecimalSeparatorAlwaysShown;
    }

    public void    setDecimalSeparatorAlwaysShown(boolean v) {
	m_DecimalSeparatorAlwaysShown = v;
    }

    public String  getCustomPattern() {
	return m_CustomPattern;
    }

    public void    setCustomPattern(String v) {
	m_CustomPattern = v;
    }

    public String  getDateFormat() {
	return m_DateFormat;
    }

    public void    setDateFormat(String v) {
	m_DateFormat = v;
    }

    public String  getTimeFormat() {
	return m_TimeFormat;
    }

    public void    setTimeFormat(String v) {
	m_TimeFormat = v;
    }

    public java.text.Format  getFormatter() {
	return m_Formatter;
    }

    public void    setFormatter(java.text.Format v) {
	m_Formatter = v;
    }


    public Format deepCopy()
    {
        // Starts from the constructor defaults, then copyInto replaces this class's fields and,
        // through super.copyInto, the inherited ones. The result is a plain Format whatever the
        // runtime class, and the formatter is shared as in shallowCopy.
        Format newBean = new Format();

        copyInto(newBean);
        return newBean;
    }

    protected void copyInto(Format newBean)
    {
	// The inherited fields are copied before this class's own.
	super.copyInto(newBean);
	newBean.m_Locale = m_Locale;
	newBean.m_MinIntegerDigits = m_MinIntegerDigits;
	newBean.m_MaxIntegerDigits = m_MaxIntegerDigits;
	newBean.m_MinFractionDigits = m_MinFractionDigits;
	newBean.m_MaxFractionDigits = m_MaxFractionDigits;
	newBean.m_GroupingUsed = m_GroupingUsed;
	newBean.m_GroupingSize = m_GroupingSize;
	newBean.m_DecimalSeparatorAlwaysShown = m_DecimalSeparatorAlwaysShown;
	newBean.m_CustomPattern = m_CustomPattern;
	newBean.m_DateFormat = m_DateFormat;
	newBean.m_TimeFormat = m_TimeFormat;
	newBean.m_Formatter = m_Formatter;
    }

}
