/*
 * Builds a WindUi from SAX events. The element's own start tag supplies the gridline flags. The
 * "value-axis" and "value" children are handed to nested AxisSAX and ValueSAX delegates, and when
 * each child ends its result is stored on the WindUi. All other tags go to AbstractUiSAX.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class WindUiSAX extends AbstractUiSAX
{
    
    public WindUiSAX ()
    {
        this ("wind-ui");
    } // WindUiSAX
    
    public WindUiSAX (String tag)
    {
        m_Tag = tag;
        // The same WindUi is registered with the base class, so inherited attributes and children
        // land on this object too.
        setWindUi (new WindUi ());
    } // WindUiSAX
    
    public String getTag ()
    {
        return m_Tag;
    } // getTag
    
    protected void setWindUi (WindUi windUi)
    {
        m_WindUi = windUi;
        setAbstractUi (m_WindUi);
    } // setWindUi
    
    public Object getObject ()
    {
        return m_WindUi;
    } // getObject
    
    protected void doStart (String name,
                            Attributes attrs)
    {
        // The own-tag check applies only while m_AttributesInitialized is false. After that, a tag
        // of the same name is tested against the child names instead.
        if ((!m_AttributesInitialized) &&
            (name.equals (m_Tag))) {
            initAttributes (attrs);
        } else if (name.equals ("value-axis")) {
            m_Delegate =
              new AxisSAX ("value-axis");
        } else if (name.equals ("value")) {
            m_Delegate =
              new ValueSAX ("value");
        } else
            super.doStart (name, attrs);
    } // doStart
    
    protected void initAttributes (Attributes attrs)
    {
        String value;

        value = attrs.getValue ("domain-gridlines-visible");
        // Only the exact string "Yes" gives true, so "yes" or "true" give false. A missing
        // attribute leaves the flag unchanged.
        if (value != null)
            m_WindUi.setDomainGridlinesVisible ("Yes".equals (value));
        value = attrs.getValue ("range-gridlines-visible");
        if (value != null)
            m_WindUi.setRangeGridlinesVisible ("Yes".equals (value));
        super.initAttributes (attrs);
    } // initAttributes
    
    protected void doEnd (String name)
    {
        // This runs at the child's end tag, after its delegate has built the object. Each cast
        // matches the delegate chosen in doStart for the same name.
        if (name.equals ("value-axis"))
            m_WindUi.setValueAxis
              ((Axis)m_Delegate.getObject ());
        else if (name.equals ("value"))
            m_WindUi.setValue
              ((Value)m_Delegate.getObject ());
        else
            super.doEnd (name);
    } // doEnd

    protected WindUi m_WindUi;
    private String m_Tag;

} // WindUiSAX
