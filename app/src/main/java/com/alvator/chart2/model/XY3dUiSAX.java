/*
 * Builds an XY3dUi from SAX events. The element's start tag supplies the three camera coordinates,
 * and every other start tag and every end tag goes to XYUiSAX.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class XY3dUiSAX extends XYUiSAX
{
    
    public XY3dUiSAX ()
    {
        this ("xy-3d-ui");
    } // XY3dUiSAX
    
    public XY3dUiSAX (String tag)
    {
        m_Tag = tag;
        // Registered with the base class as well, so inherited XY attributes and children are set
        // on the same object.
        setXY3dUi (new XY3dUi ());
    } // XY3dUiSAX
    
    public String getTag ()
    {
        return m_Tag;
    } // getTag
    
    protected void setXY3dUi (XY3dUi xY3dUi)
    {
        m_XY3dUi = xY3dUi;
        setXYUi (m_XY3dUi);
    } // setXY3dUi
    
    public Object getObject ()
    {
        return m_XY3dUi;
    } // getObject
    
    protected void doStart (String name,
                            Attributes attrs)
    {
        // Only a matching start tag seen before the attributes are marked initialized is read
        // here.
        if ((!m_AttributesInitialized) &&
            (name.equals (m_Tag))) {
            initAttributes (attrs);
        } else
            super.doStart (name, attrs);
    } // doStart
    
    protected void initAttributes (Attributes attrs)
    {
        String value;

        // Double.parseDouble accepts text such as "1.5" or "-2E3". On unreadable text it throws
        // NumberFormatException, which leaves the method before super.initAttributes runs. A
        // missing attribute keeps the current value.
        value = attrs.getValue ("camera-x");
        if (value != null)
            m_XY3dUi.setCameraX (Double.parseDouble (value));
        value = attrs.getValue ("camera-y");
        if (value != null)
            m_XY3dUi.setCameraY (Double.parseDouble (value));
        value = attrs.getValue ("camera-z");
        if (value != null)
            m_XY3dUi.setCameraZ (Double.parseDouble (value));
        super.initAttributes (attrs);
    } // initAttributes
    
    protected void doEnd (String name)
    {
        super.doEnd (name);
    } // doEnd

    protected XY3dUi m_XY3dUi;
    private String m_Tag;

} // XY3dUiSAX
