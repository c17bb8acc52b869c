package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * Class to parse IX format for Rectangle.
 *
 *<BR>
 */
public class RectangleSAX extends RawElementSAX {
   
    /**
     * Instantiates a new RectangleSAX element with default tag value.
     */
    public RectangleSAX() { this("rect"); }

    /**
     * Instantiates a new RectangleSAX element with specified tag value.
     * @param tag the tag name.
     */
    public RectangleSAX(String tag) {
        m_Tag = tag;
        // The model object is created per parser and also registered as the RawElement, so
        // inherited attribute parsing writes into the same Rectangle.
        setRectangle(new Rectangle());
    }

    /**
     * Method to return the tag that this bean represents.
     * @return the tag that this bean represents.
     */
    public String getTag() { return m_Tag; }

    /**
     * Method to set the Rectangle object represented by parsing.
     * @param obj the object to parse into.
     */
    protected void setRectangle(Rectangle obj) {
        m_Rectangle = obj;
        setRawElement(m_Rectangle);
    }

    public Object getObject() { return m_Rectangle; }

    protected void doStart(String name, Attributes atts) {
        // Only the first occurrence of the element's own tag initialises attributes; nested tags
        // with the same name go to the superclass handler.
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
        super.initAttributes(atts);
    }

    protected void doEnd(String name) {
        super.doEnd(name);
    }

    protected Rectangle m_Rectangle;

    private String m_Tag;
}
