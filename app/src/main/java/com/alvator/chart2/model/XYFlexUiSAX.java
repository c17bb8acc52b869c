/*
 * Builds an XYFlexUi from SAX events. The element's own start tag supplies interpolate-values and
 * form, and all other tags and end tags go to XYUiSAX.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class XYFlexUiSAX extends XYUiSAX
{
    
    public XYFlexUiSAX ()
    {
        this ("xy-flex-ui");
    } // XYFlexUiSAX
    
    public XYFlexUiSAX (String tag)
    {
        m_Tag = tag;
        // Registered with the base class too, so inherited XY attributes and children are set on
        // this same object.
        setXYFlexUi (new XYFlexUi ());
    } // XYFlexUiSAX
    
    public String getTag ()
    {
        return m_Tag;
    } // getTag
    
    protected void setXYFlexUi (XYFlexUi xYFlexUi)
    {
        m_XYFlexUi = xYFlexUi;
        setXYUi (m_XYFlexUi);
    } // setXYFlexUi
    
    public Object getObject ()
    {
        return m_XYFlexUi;
    } // getObject
    
    protected void doStart (String name,
                            Attributes attrs)
    {
        // The own-tag branch is taken only while m_AttributesInitialized is false.
        if ((!m_AttributesInitialized) &&
            (name.equals (m_Tag))) {
            initAttributes (attrs);
        } else
            super.doStart (name, attrs);
    } // doStart
    
    protected void initAttributes (Attributes attrs)
    {
        String value;

        value = attrs.getValue ("interpolate-values");
        // Only the exact string "Yes" turns interpolation on, and any other value turns it off. A
        // missing attribute leaves the flag unchanged.
        if (value != null)
            m_XYFlexUi.setInterpolateValues ("Yes".equals (value));
        value = attrs.getValue ("form");
        m_XYFlexUi.setForm (value);
        super.initAttributes (attrs);
    } // initAttributes
    
    protected void doEnd (String name)
    {
        super.doEnd (name);
    } // doEnd

    protected XYFlexUi m_XYFlexUi;
    private String m_Tag;

} // XYFlexUiSAX
