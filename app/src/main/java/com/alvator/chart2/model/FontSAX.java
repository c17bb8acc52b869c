/*
 * Parses a font element's attributes into a Font as a SAX delegate and hands that Font back from
 * getObject. The constructor creates an empty Font for a given tag, "font" by default. doStart
 * reads attributes only from a start tag of that name while m_AttributesInitialized is false;
 * every other start tag, and any later one once the flag is set, goes to BasicSAXDelegate.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class FontSAX extends BasicSAXDelegate
{
    public FontSAX()
    {
        this("font");
    }

    public FontSAX(String tag)
    {
        m_Tag = tag;
        setFont(new Font());
    }

    public String getTag()
    {
        return m_Tag;
    }

    protected void setFont(Font font)
    {
        m_Font = font;
    }

    public Object getObject()
    {
        return m_Font;
    }

    /**
     * Reads our own attributes on the first matching tag; anything else
     * goes to the superclass.
     */
    protected void doStart(String name, Attributes atts)
    {
        if (!m_AttributesInitialized && name.equals(m_Tag))
        {
            initAttributes(atts);
        }
        else
        {
            super.doStart(name, atts);
        }
    }

    protected void initAttributes(Attributes atts)
    {
        // Each string property is set even when its attribute is absent, so a missing font-family
        // leaves null rather than the earlier value.
        m_Font.setFontFamily(atts.getValue("font-family"));
        m_Font.setFontWeight(atts.getValue("font-weight"));
        m_Font.setFontStyle(atts.getValue("font-style"));
        m_Font.setFontColor(atts.getValue("font-color"));
        {
            // A plain integer is kept as read, so "12" stays 12, while a "pt" suffix is multiplied
            // by 20, so "12pt" or "12 pt" becomes 240. Text that is neither gives 0, logged only
            // when it ends in "pt"; an absent attribute leaves the size untouched.
            String val = atts.getValue("font-size");

            if (val != null)
            {
                int valInt = 0;

                try {
                    valInt = Integer.parseInt(val);
                }
                catch (NumberFormatException e) {
                    if (val.endsWith("pt"))
                    {
                        val = val.substring(0, (val.length() - 2)).trim();
                        try {
                            valInt = Integer.parseInt(val) * 20;
                        }
                        catch (NumberFormatException e1) {
                            m_Log.error("Can't process FontSize : " +
                                        atts.getValue("font-size"));
                        }
                    }
                }
                m_Font.setFontSize(valInt);
            }
        }
        super.initAttributes(atts);
    }

    protected void doEnd(String name)
    {
        super.doEnd(name);
    }

    private String m_Tag;
    protected Font m_Font;
}
