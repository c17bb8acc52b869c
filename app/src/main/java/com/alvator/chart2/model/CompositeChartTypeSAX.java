package com.alvator.chart2.model;

import org.xml.sax.Attributes;

/**
 * Reads a "composite-chart-type" element; everything it does not handle goes to ChartTypeSAX.
 */
public class CompositeChartTypeSAX extends ChartTypeSAX
{
    /* INDENT-OFF */
    /** Element to be parsed. */
    protected CompositeChartType m_CompositeChartType;
    private String m_Tag = "composite-chart-type";
    /** Constructor. */
    public CompositeChartTypeSAX()
    {
        this("composite-chart-type");
    }
    /**Constructor.
     * @param tag Tag for this SAX.
     */
    public CompositeChartTypeSAX(String tag)
    {
        m_Tag = tag;
        setCompositeChartType(new CompositeChartType());
    }

    public String getTag() { return m_Tag; }
    /** Open set method. Set m_CompositeChartType. 
     @param compositeChartType The object to set. */
    protected void setCompositeChartType(CompositeChartType compositeChartType)
    {
        m_CompositeChartType = compositeChartType;
        // Also passes the object to the base reader, so the inherited ChartType attributes land on
        // this same object.
        setChartType(compositeChartType);
    }


    /** @return Returns the built object. */
    public Object getObject() { return m_CompositeChartType; }


    /** Handles element start.
        @param name Element name.
        @param attr Attributes of the element.
    */
    protected void doStart(String name, Attributes attr)
    {
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(attr);
        } else if (name.equals("composite-chart-ui")) {
            m_Delegate = new CompositeChartUiSAX("composite-chart-ui");
        } else {
            super.doStart(name, attr);
        }
    }


    /** Handles attributes. 
        @param attr Attributes of the element.
    */
    protected void initAttributes(Attributes attr)
    {

        String inverted = attr.getValue("inverted");
        if (inverted != null) {
            // Any value other than exactly "Yes", such as "yes" or "true", reads as false; a
            // missing attribute keeps the current value.
            m_CompositeChartType.setInverted("Yes".equals(inverted));
        }

        String retainKeyOrder = attr.getValue("retain-key-order");
        if (retainKeyOrder != null) {
            m_CompositeChartType.setRetainKeyOrder("Yes".equals(retainKeyOrder));
        }


        super.initAttributes(attr);
    }


    /** Handles element end.
        @param name Element name.
    */
    protected void doEnd(String name)
    {
        if (name.equals("composite-chart-ui")) {
            // The UI built by the delegate replaces any UI already set.
            m_CompositeChartType.setCompositeChartUi((CompositeChartUi)m_Delegate.getObject());
        } else {
            super.doEnd(name);
        }
    }
    /* INDENT-ON */
}
