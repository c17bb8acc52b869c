/*
 * Reads a format element's attributes into a Format as a SAX delegate built on AbstractFormatSAX.
 * setFormat stores the bean both here and through setAbstractFormat, so the superclass fills the
 * inherited settings on the same object. doStart reads attributes only from a start tag named by
 * m_Tag, "format" by default, while m_AttributesInitialized is false, and passes every other tag
 * to the superclass. initAttributes parses each attribute of this class, then calls the superclass
 * for the inherited ones.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

public class FormatSAX extends AbstractFormatSAX
{
    public FormatSAX() {
        this("format");
    }

    public FormatSAX(String tag) {
        m_Tag = tag;
        setFormat(new Format());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setFormat(Format format) {
        m_Format = format;
	setAbstractFormat(format);
    }

    public Object getObject() {
        return m_Format;
    }

    /**
     * Reads our own attributes on the first matching tag; anything else
     * goes to the superclass.
     */
    protected void doStart(String name, Attributes atts)
    {
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(atts);
        }
        else {
            super.doStart(name, atts);
        }
    }

    protected void initAttributes(Attributes atts)
    {
	{
	    // When buildLocale returns null, the current locale, null from the constructor, is kept.
	    Locale val = BeanUtil.buildLocale(atts.getValue("locale"));

	    if (val != null)
		m_Format.setLocale(val);
	}
	{
	    // Each integer attribute is optional: when it is absent the constructor default stays, so
	    // min-integer-digits keeps 1. A plain integer such as "3" is stored as is; text that
	    // parses neither directly nor through the fallback below is stored as 0.
	    String val = atts.getValue("min-integer-digits");

	    if (val != null) {
		int valInt = 0;

		try {
		    valInt = Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
		    if (val.endsWith("pt")) {
			val = val.substring(0, (val.length() - 2)).trim();
			try {
			    valInt = Integer.parseInt(val) * 20;
			}
			catch (NumberFormatException e1) {
			    m_Log.error("Can't process MinIntegerDigits : " +
					atts.getValue("min-integer-digits"));
			}
		    }
		}
		m_Format.setMinIntegerDigits(valInt);
	    }
	}
	{
	    String val = atts.getValue("max-integer-digits");

	    if (val != null) {
		int valInt = 0;

		try {
		    valInt = Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
		    if (val.endsWith("pt")) {
			val = val.substring(0, (val.length() - 2)).trim();
			try {
			    valInt = Integer.parseInt(val) * 20;
			}
			catch (NumberFormatException e1) {
			    m_Log.error("Can't process MaxIntegerDigits : " +
					atts.getValue("max-integer-digits"));
			}
		    }
		}
		m_Format.setMaxIntegerDigits(valInt);
	    }
	}
	{
	    String val = atts.getValue("min-fraction-digits");

	    if (val != null) {
		int valInt = 0;

		try {
		    valInt = Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
		    if (val.endsWith("pt")) {
			val = val.substring(0, (val.length() - 2)).trim();
			try {
			    valInt = Integer.parseInt(val) * 20;
			}
			catch (NumberFormatException e1) {
			    m_Log.error("Can't process MinFractionDigits : " +
					atts.getValue("min-fraction-digits"));
			}
		    }
		}
		m_Format.setMinFractionDigits(valInt);
	    }
	}
	{
	    String val = atts.getValue("max-fraction-digits");

	    if (val != null) {
		int valInt = 0;

		try {
		    valInt = Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
		    if (val.endsWith("pt")) {
			val = val.substring(0, (val.length() - 2)).trim();
			try {
			    valInt = Integer.parseInt(val) * 20;
			}
			catch (NumberFormatException e1) {
			    m_Log.error("Can't process MaxFractionDigits : " +
					atts.getValue("max-fraction-digits"));
			}
		    }
		}
		m_Format.setMaxFractionDigits(valInt);
	    }
	}
	{
	    String val = atts.getValue("grouping-used");

	    // Only the exact text "Yes" gives true; "No", "yes" or any other text gives false,
	    // matching the "Yes"/"No" that FormatSAXOut writes.
	    if (val != null)
		m_Format.setGroupingUsed("Yes".equals(val));
	}
	{
	    String val = atts.getValue("grouping-size");

	    if (val != null) {
		int valInt = 0;

		try {
		    valInt = Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
		    if (val.endsWith("pt")) {
			val = val.substring(0, (val.length() - 2)).trim();
			try {
			    valInt = Integer.parseInt(val) * 20;
			}
			catch (NumberFormatException e1) {
			    m_Log.error("Can't process GroupingSize : " +
					atts.getValue("grouping-size"));
			}
		    }
		}
		m_Format.setGroupingSize(valInt);
	    }
	}
	{
	    String val = atts.getValue("decimal-separator-always-shown");

	    if (val != null)
		m_Format.setDecimalSeparatorAlwaysShown("Yes".equals(val));
	}
	// These three are set whether or not the attribute is present, so a missing date-format or
	// time-format replaces the "Short" default with null.
	m_Format.setCustomPattern(atts.getValue("custom-pattern"));
	m_Format.setDateFormat(atts.getValue("date-format"));
	m_Format.setTimeFormat(atts.getValue("time-format"));

        super.initAttributes(atts);
    }

    protected void doEnd(String name)
    {
            super.doEnd(name);
    }


    private String m_Tag;
    protected Format m_Format;
}
