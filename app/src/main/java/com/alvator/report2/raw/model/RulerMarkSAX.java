package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * Class to parse IX format for RulerMark.
 *
 *<BR>
 */
public class RulerMarkSAX extends BasicSAXDelegate {
   
    /**
     * Instantiates a new RulerMarkSAX element with default tag value.
     */
    public RulerMarkSAX() { this("mark"); }

    /**
     * Instantiates a new RulerMarkSAX element with specified tag value.
     * @param tag the tag name.
     */
    public RulerMarkSAX(String tag) {
        m_Tag = tag;
        setRulerMark(new RulerMark());
    }

    /**
     * Method to return the tag that this bean represents.
     * @return the tag that this bean represents.
     */
    public String getTag() { return m_Tag; }

    /**
     * Method to set the RulerMark object represented by parsing.
     * @param obj the object to parse into.
     */
    protected void setRulerMark(RulerMark obj) {
        m_RulerMark = obj;
    }

    public Object getObject() { return m_RulerMark; }

    protected void doStart(String name, Attributes atts) {
        if (!m_AttributesInitialized && name.equals(m_Tag))
            initAttributes(atts);
        else
            super.doStart(name, atts);
    }

    /**
     * Method to initialize the attributes. Setups all the attributes from SAX parsed
     * attributes.
     * @param atts the attributes parsed.
     */
    protected void initAttributes(Attributes atts) {
        {
            String value = atts.getValue("value");
            if (value != null) {
                // A value that cannot be parsed leaves 0, not the previous value.
                int number = 0;
                try {
                    number = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    if (value.endsWith("pt")) {
                        String tmpValue = value.substring(0, value.length() -2).trim();
                        try {
                            // A "pt" suffix is scaled by 20, for example "12pt" gives 240 and " 3
                            // pt" gives 60, because the number is trimmed before parsing. Plain
                            // integers are stored unscaled.
                            number = 20 * Integer.parseInt(tmpValue);
                        } catch (NumberFormatException e2) {
                            // The error is only logged and parsing goes on with 0; a value that
                            // neither parses nor ends in pt is also logged and stored as 0.
                            m_Log.error("Can't process Value : " + atts.getValue("value"));
                        }
                    } else {
                        m_Log.error("Can't process Value : " + atts.getValue("value"));
                    }
                }
                m_RulerMark.setValue(number);
            }
        }
        super.initAttributes(atts);
    }

    protected void doEnd(String name) {
        super.doEnd(name);
    }

    protected RulerMark m_RulerMark;

    private String m_Tag;
}
