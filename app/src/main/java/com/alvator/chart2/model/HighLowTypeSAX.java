/*
 * Parses a high-low chart element into a HighLowType during SAX parsing. The constructor creates
 * the target object and hands it to the ChartTypeSAX base as well, so inherited and high-low
 * content fill the same instance. On a known child start tag doStart creates a nested parser in
 * m_Delegate; on the matching end tag doEnd takes that parser's object and stores it through the
 * corresponding setter. Names it does not know go to the base class.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class HighLowTypeSAX extends ChartTypeSAX
{
    public HighLowTypeSAX()
    {
        // Without an argument the root element name is "highlow".
        this("highlow");
    }
    
    public HighLowTypeSAX(String tag)
    {
        m_Tag = tag;
        // setHighLowType also registers the object with the base parser, which must happen before
        // any events arrive.
        setHighLowType(new HighLowType());
    }
    
    public String getTag()
    {
        return m_Tag;
    }
    
    protected void setHighLowType(HighLowType highLowType)
    {
        m_HighLowType = highLowType;
        setChartType(highLowType);
    }
    
    public Object getObject()
    {
        return m_HighLowType;
    }
    
    /**
     * The root tag is matched only while m_AttributesInitialized is false. After that, a start tag
     * with the same name falls through to the later branches. For example, a "volume-source" start
     * creates a ControlSourceSAX named "volume-source".
     */
    protected void doStart(String name, Attributes atts)
    {
        if (!m_AttributesInitialized && name.equals(m_Tag))
            initAttributes(atts);
        else if (name.equals("date-source"))
            m_Delegate = new ControlSourceSAX("date-source");
        else if (name.equals("high-source"))
            m_Delegate = new ControlSourceSAX("high-source");
        else if (name.equals("low-source"))
            m_Delegate = new ControlSourceSAX("low-source");
        else if (name.equals("open-source"))
            m_Delegate = new ControlSourceSAX("open-source");
        else if (name.equals("close-source"))
            m_Delegate = new ControlSourceSAX("close-source");
        else if (name.equals("volume-source"))
            m_Delegate = new ControlSourceSAX("volume-source");
        else if (name.equals("high-low-ui"))
            m_Delegate = new HighLowUiSAX("high-low-ui");
        else
            super.doStart(name, atts);
    }

    protected void initAttributes(Attributes atts)
    {
        super.initAttributes(atts);
    }
    
    /**
     * Continuing the example, at the "volume-source" end the delegate's ControlSource becomes the
     * volume source; the UI child is read under "high-low-ui" and cast to HighLowUi.
     */
    protected void doEnd(String name)
    {
        if (name.equals("date-source"))
            m_HighLowType.setDateSource(
                (ControlSource)m_Delegate.getObject());
        else if (name.equals("high-source"))
            m_HighLowType.setHighSource(
                (ControlSource)m_Delegate.getObject());
        else if (name.equals("low-source"))
            m_HighLowType.setLowSource(
                (ControlSource)m_Delegate.getObject());
        else if (name.equals("open-source"))
            m_HighLowType.setOpenSource(
                (ControlSource)m_Delegate.getObject());
        else if (name.equals("close-source"))
            m_HighLowType.setCloseSource(
                (ControlSource)m_Delegate.getObject());
        else if (name.equals("volume-source"))
            m_HighLowType.setVolumeSource(
                (ControlSource)m_Delegate.getObject());
        else if (name.equals("high-low-ui"))
            m_HighLowType.setHighLowUi(
                (HighLowUi)m_Delegate.getObject());
        else
            super.doEnd(name);
    }
    
    protected HighLowType m_HighLowType;
    private String m_Tag;
}
