/*
 * Parses a high-low UI element into a HighLowUi. doStart creates a nested parser for the children
 * named "key-axis", "value-axis" and "value", and doEnd stores that parser's result on the
 * matching end tag. Other names go to the AbstractUiSAX base, which shares the same HighLowUi
 * through setAbstractUi.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class HighLowUiSAX extends AbstractUiSAX
{
    public HighLowUiSAX()
    {
        // The default root name is "highlow-ui"; HighLowTypeSAX creates this parser with the tag
        // "high-low-ui" instead.
        this("highlow-ui");
    }
    
    public HighLowUiSAX(String tag)
    {
        m_Tag = tag;
        setHighLowUi(new HighLowUi());
    }
    
    public String getTag()
    {
        return m_Tag;
    }
    
    protected void setHighLowUi(HighLowUi highLowUi)
    {
        m_HighLowUi = highLowUi;
        setAbstractUi(highLowUi);
    }
    
    public Object getObject()
    {
        return m_HighLowUi;
    }
    
    protected void doStart(String name, Attributes atts)
    {
        // The root tag only triggers initAttributes while m_AttributesInitialized is false;
        // afterwards a same-named start tag falls through.
        if (!m_AttributesInitialized && name.equals(m_Tag))
            initAttributes(atts);
        else if (name.equals("key-axis"))
            m_Delegate = new AxisSAX("key-axis");
        else if (name.equals("value-axis"))
            m_Delegate = new AxisSAX("value-axis");
        else if (name.equals("value"))
            m_Delegate = new ValueSAX("value");
        else
            super.doStart(name, atts);
    }

    protected void initAttributes(Attributes atts)
    {
        super.initAttributes(atts);
    }
    
    protected void doEnd(String name)
    {
        // Each end tag must pair with the delegate created by the matching start tag, since the
        // delegate's object is cast to Axis or Value here.
        if (name.equals("key-axis"))
            m_HighLowUi.setKeyAxis(
                (Axis)m_Delegate.getObject());
        else if (name.equals("value-axis"))
            m_HighLowUi.setValueAxis(
                (Axis)m_Delegate.getObject());
        else if (name.equals("value"))
            m_HighLowUi.setValue(
                (Value)m_Delegate.getObject());
        else
            super.doEnd(name);
    }
    
    protected HighLowUi m_HighLowUi;
    private String m_Tag;
}
