package com.alvator.chart2.model;

import org.xml.sax.Attributes;

/**
 * Reads "composite-chart-ui" elements, with all attributes and children handled by CategoryUiSAX.
 */
public class CompositeChartUiSAX extends CategoryUiSAX
{
    /* INDENT-OFF */
    /** Element to be parsed. */
    protected CompositeChartUi m_CompositeChartUi;
    private String m_Tag = "composite-chart-ui";
    /** Constructor. */
    public CompositeChartUiSAX()
    {
        this("composite-chart-ui");
    }
    /**Constructor.
     * @param tag Tag for this SAX.
     */
    public CompositeChartUiSAX(String tag)
    {
        m_Tag = tag;
        setCompositeChartUi(new CompositeChartUi());
    }

    public String getTag() { return m_Tag; }
    /** Open set method. Set m_CompositeChartUi. 
     @param compositeChartUi The object to set. */
    protected void setCompositeChartUi(CompositeChartUi compositeChartUi)
    {
        m_CompositeChartUi = compositeChartUi;
        // Passes the same object to the base reader so its parsing fills this UI.
        setCategoryUi(compositeChartUi);
    }


    /** @return Returns the built object. */
    public Object getObject() { return m_CompositeChartUi; }


    /** Handles element start.
        @param name Element name.
        @param attr Attributes of the element.
    */
    protected void doStart(String name, Attributes attr)
    {
        // The tag check lets a reader built with another tag name still start on its own element.
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(attr);
        } else {
            super.doStart(name, attr);
        }
    }


    /** Handles attributes. 
        @param attr Attributes of the element.
    */
    protected void initAttributes(Attributes attr)
    {

        super.initAttributes(attr);
    }


    /** Handles element end.
        @param name Element name.
    */
    protected void doEnd(String name)
    {
        super.doEnd(name);
    }
    /* INDENT-ON */
}
