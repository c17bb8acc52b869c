/*
 * Holds the display settings for one value format (a type label, digit limits for the integer and
 * fraction parts, grouping, decimal-separator display, a custom pattern and date and time style
 * strings) together with an optional java.text.Format object. FormatSAX fills an instance from the
 * attributes of a "format" element, and copyAttrs or FormatSAXOut write the same attribute names
 * back out, so the three must agree on names and on the "Yes"/"No" spelling of booleans.
 * shallowCopy and deepCopy both copy every field, including the formatter reference.
 */
package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;
import com.alvator.util.format.IFormat;

public class Format
    implements   IBean
               , IFormat
{
    /**
     * One logger shared by every Format instance; the static log helpers below forward to it.
     */
    private static ElxLoggerJ   m_Log = ElxLoggerJ.getLogger(Format.class);
    /**
     * Set to true by loaded() and never reset in this class.
     */
    protected boolean   m_IsLoaded;
    

    protected static void logError(String msg) { m_Log.error(msg); }
    protected static void logError(String msg, Throwable t) { m_Log.error(msg, t); }
    protected static void logInfo(String msg) { m_Log.info(msg); }
    /**
     * Returns false for any property name, so no property is reported as hidden.
     */
    public static boolean isHidden(String propName) { return false; }
        
    //========================== instance data
    protected String        m_Type;
    protected int           m_MinIntegerDigits;
    protected int           m_MaxIntegerDigits;
    protected int           m_MinFractionDigits;
    protected int           m_MaxFractionDigits;
    protected boolean       m_GroupingUsed;
    protected int           m_GroupingSize;
    protected boolean       m_DecimalSeparatorAlwaysShown;
    protected String        m_CustomPattern;
    protected String        m_DateFormat;
    protected String        m_TimeFormat;
    /**
     * Transient, so Java serialization skips it, and neither copyAttrs nor the SAX output writes
     * it; it exists only in memory and has to be set again through setFormatter.
     */
    protected transient java.text.Format        m_Formatter;

//========================== constructors/finalizers
    public Format() {
        // Defaults apply whenever an attribute is absent on input: a number shown with 1 to 12
        // integer digits, exactly 2 fraction digits, groups of 3 and the separator always shown,
        // so 1234.5 would read as 1,234.50 if these settings drive a number formatter.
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

//========================== XML input/output support
    public String getTagName() {
        // Must stay in step with FormatSAX's default tag and FormatSAXOut.getTagName, which also
        // use "format".
        return "format";
    }

    /**
     * Only records the load; Format holds no child beans, so nothing is passed on.
     */
    public void loaded() {
        m_IsLoaded = true;
    }
    
    public void dispose() {
    }
    
    /**
     * Integer and boolean fields are always written, while string fields are written only when
     * non-null. A Format read from XML that had no date-format attribute therefore produces an
     * element without one.
     */
    public void copyAttrs(Element element) {
        if (m_Type != null)
            element.setAttribute("type", m_Type);
        element.setAttribute("min-integer-digits", Integer.toString(m_MinIntegerDigits));
        element.setAttribute("max-integer-digits", Integer.toString(m_MaxIntegerDigits));
        element.setAttribute("min-fraction-digits", Integer.toString(m_MinFractionDigits));
        element.setAttribute("max-fraction-digits", Integer.toString(m_MaxFractionDigits));
        element.setAttribute("grouping-used", (m_GroupingUsed) ? "Yes":"No");
        element.setAttribute("grouping-size", Integer.toString(m_GroupingSize));
        element.setAttribute("decimal-separator-always-shown", (m_DecimalSeparatorAlwaysShown) ? "Yes":"No");
        if (m_CustomPattern != null)
            element.setAttribute("custom-pattern", m_CustomPattern);
        if (m_DateFormat != null)
            element.setAttribute("date-format", m_DateFormat);
        if (m_TimeFormat != null)
            element.setAttribute("time-format", m_TimeFormat);
    }

//========================== copying
    /**
     * Do a shallow copy of this object.
     */
    public Object shallowCopy() throws java.lang.InstantiationException, java.lang.IllegalAccessException {
        // getClass().newInstance() runs the subclass's public no-argument constructor, so a
        // subclass copy keeps its runtime type and starts from constructor defaults before the
        // fields below overwrite them.
        Format newObj = (Format)getClass().newInstance();
        newObj.m_Type                               = m_Type;
        newObj.m_MinIntegerDigits                   = m_MinIntegerDigits;
        newObj.m_MaxIntegerDigits                   = m_MaxIntegerDigits;
        newObj.m_MinFractionDigits                  = m_MinFractionDigits;
        newObj.m_MaxFractionDigits                  = m_MaxFractionDigits;
        newObj.m_GroupingUsed                       = m_GroupingUsed;
        newObj.m_GroupingSize                       = m_GroupingSize;
        newObj.m_DecimalSeparatorAlwaysShown        = m_DecimalSeparatorAlwaysShown;
        newObj.m_CustomPattern                      = m_CustomPattern;
        newObj.m_DateFormat                         = m_DateFormat;
        newObj.m_TimeFormat                         = m_TimeFormat;
        // The reference is assigned, so the copy and the original share one formatter object.
        newObj.m_Formatter                          = m_Formatter;
        return newObj;
    }
    
    /*
     * Property getters/setters
     */

    public String getType() {
        return m_Type;
    }
    public void setType(String toSet) {
        m_Type = toSet;
    }

    public int getMinIntegerDigits() {
        return m_MinIntegerDigits;
    }
    public void setMinIntegerDigits(int toSet) {
        m_MinIntegerDigits = toSet;
    }

    public int getMaxIntegerDigits() {
        return m_MaxIntegerDigits;
    }
    public void setMaxIntegerDigits(int toSet) {
        m_MaxIntegerDigits = toSet;
    }

    public int getMinFractionDigits() {
        return m_MinFractionDigits;
    }
    public void setMinFractionDigits(int toSet) {
        m_MinFractionDigits = toSet;
    }

    public int getMaxFractionDigits() {
        return m_MaxFractionDigits;
    }
    public void setMaxFractionDigits(int toSet) {
        m_MaxFractionDigits = toSet;
    }

    public boolean isGroupingUsed() {
        return m_GroupingUsed;
    }
    public void setGroupingUsed(boolean toSet) {
        m_GroupingUsed = toSet;
    }

    public int getGroupingSize() {
        return m_GroupingSize;
    }
    public void setGroupingSize(int toSet) {
        m_GroupingSize = toSet;
    }

    public boolean isDecimalSeparatorAlwaysShown() {
        return m_DecimalSeparatorAlwaysShown;
    }
    public void setDecimalSeparatorAlwaysShown(boolean toSet) {
        m_DecimalSeparatorAlwaysShown = toSet;
    }

    public String getCustomPattern() {
        return m_CustomPattern;
    }
    public void setCustomPattern(String toSet) {
        m_CustomPattern = toSet;
    }

    public String getDateFormat() {
        return m_DateFormat;
    }
    public void setDateFormat(String toSet) {
        m_DateFormat = toSet;
    }

    public String getTimeFormat() {
        return m_TimeFormat;
    }
    public void setTimeFormat(String toSet) {
        m_TimeFormat = toSet;
    }

    /**
     * Null unless setFormatter has been called; nothing in this class builds a formatter from the
     * digit and pattern settings.
     */
    public java.text.Format getFormatter() {
        return m_Formatter;
    }
    public void setFormatter(java.text.Format toSet) {
        m_Formatter = toSet;
    }

/*************************************** deep copy methods ***********************************/

    /**
     * Do a deep copy of this object.
     */
    public Format deepCopy() {
        // Uses new Format() rather than getClass(), so the result is always a plain Format, even
        // when called on a subclass.
        Format newObj = new Format();
        copyInto(newObj);
        return newObj;
    }

    /**
     * Used internally.
     */
    protected void copyInto( Format newObj) {
        // Performs the same assignments as shallowCopy, including the shared formatter reference,
        // because Format has no child objects that would need copying in their own right.
        newObj.m_Type                               = m_Type;
        newObj.m_MinIntegerDigits                   = m_MinIntegerDigits;
        newObj.m_MaxIntegerDigits                   = m_MaxIntegerDigits;
        newObj.m_MinFractionDigits                  = m_MinFractionDigits;
        newObj.m_MaxFractionDigits                  = m_MaxFractionDigits;
        newObj.m_GroupingUsed                       = m_GroupingUsed;
        newObj.m_GroupingSize                       = m_GroupingSize;
        newObj.m_DecimalSeparatorAlwaysShown        = m_DecimalSeparatorAlwaysShown;
        newObj.m_CustomPattern                      = m_CustomPattern;
        newObj.m_DateFormat                         = m_DateFormat;
        newObj.m_TimeFormat                         = m_TimeFormat;
        newObj.m_Formatter                          = m_Formatter;
    }
}
