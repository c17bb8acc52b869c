/*
 * Builds an XYType from SAX events. "key-source", "value-sources" and the three UI tags each get a
 * fresh delegate parser. At each child's end tag, the delegate's object is stored on the XYType.
 * The element's own attributes and any other tags are handled by ChartTypeSAX.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class XYTypeSAX extends ChartTypeSAX
{
    
    public XYTypeSAX ()
    {
        this ("xy");
    } // XYTypeSAX
    
    public XYTypeSAX (String tag)
    {
        m_Tag = tag;
        // Registered with the base class, so inherited chart-type attributes are set on this same
        // object.
        setXYType (new XYType ());
    } // XYTypeSAX
    
    public String getTag ()
    {
        return m_Tag;
    } // getTag
    
    protected void setXYType (XYType xYType)
    {
        m_XYType = xYType;
        setChartType (m_XYType);
    } // setXYType
    
    public Object getObject ()
    {
        return m_XYType;
    } // getObject
    
    protected void doStart (String name,
                            Attributes attrs)
    {
        // The own-tag branch is taken only while m_AttributesInitialized is false. Later tags are
        // matched against the child names.
        if ((!m_AttributesInitialized) &&
            (name.equals (m_Tag))) {
            initAttributes (attrs);
        } else if (name.equals ("key-source")) {
            m_Delegate =
              new ControlSourceSAX ("key-source");
        } else if (name.equals ("value-sources")) {
            m_Delegate =
              new ControlSourceListSAX ("value-sources");
        } else if (name.equals ("xy-ui")) {
            // Each UI tag picks the parser for the matching class. Passing the tag lets that
            // parser recognise its own start tag.
            m_Delegate =
              new XYUiSAX ("xy-ui");
        } else if (name.equals ("xy-flex-ui")) {
            m_Delegate =
              new XYFlexUiSAX ("xy-flex-ui");
        } else if (name.equals ("xy-3d-ui")) {
            m_Delegate =
              new XY3dUiSAX ("xy-3d-ui");
        } else
            super.doStart (name, attrs);
    } // doStart
    
    /**
     * This class reads no attributes of its own, so all of them are left to ChartTypeSAX.
     */
    protected void initAttributes (Attributes attrs)
    {
        super.initAttributes (attrs);
    } // initAttributes
    
    protected void doEnd (String name)
    {
        // Each branch casts the delegate's object built since the matching doStart. The three UI
        // tags all go to setXYUi, and XYFlexUi and XY3dUi are subclasses of XYUi, so the cast
        // holds for each. If several UI elements appear, the last one to end replaces the earlier
        // ones.
        if (name.equals ("key-source"))
            m_XYType.setKeySource
              ((ControlSource)m_Delegate.getObject ());
        else if (name.equals ("value-sources"))
            m_XYType.setValueSource
              ((ControlSourceList)m_Delegate.getObject ());
        else if (name.equals ("xy-ui"))
            m_XYType.setXYUi
              ((XYUi)m_Delegate.getObject ());
        else if (name.equals ("xy-flex-ui"))
            m_XYType.setXYUi
              ((XYUi)m_Delegate.getObject ());
        else if (name.equals ("xy-3d-ui"))
            m_XYType.setXYUi
              ((XYUi)m_Delegate.getObject ());
        else
            super.doEnd (name);
    } // doEnd

    protected XYType m_XYType;
    private String m_Tag;

} // XYTypeSAX
