/*
 * Rebuilds a CompositeChart from SAX events. The start element matching the parser's tag supplies
 * the chart's attributes. Each known child element gets a new nested parser, and that parser's
 * built object is attached to the chart when the child's end element arrives. Names it does not
 * recognise pass to BasicSAXDelegate.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.Script;
import com.alvator.report2.raw.model.ScriptSAX;
import com.alvator.sax.BasicSAXDelegate;
import com.alvator.sax.BeanUtil;
import com.alvator.ui.StandardColor;

import java.util.Locale;

import org.xml.sax.Attributes;

public class CompositeChartSAX extends BasicSAXDelegate
{
    /* INDENT-OFF */
    /** Element to be parsed. */
    protected CompositeChart m_CompositeChart;
    private String m_Tag = "composite-chart";
    /** Constructor. */
    public CompositeChartSAX()
    {
        // Defaults to composite-chart, the same name CompositeChart.getTagName returns.
        this("composite-chart");
    }
    /**Constructor.
     * @param tag Tag for this SAX.
     */
    public CompositeChartSAX(String tag)
    {
        m_Tag = tag;
        // Creating the chart here means getObject returns an empty chart even before any event
        // arrives.
        setCompositeChart(new CompositeChart());
    }

    public String getTag() { return m_Tag; }
    /** Open set method. Set m_CompositeChart. 
     @param compositeChart The object to set. */
    protected void setCompositeChart(CompositeChart compositeChart)
    {
        m_CompositeChart = compositeChart;
    }


    /** @return Returns the built object. */
    public Object getObject() { return m_CompositeChart; }


    /** Handles element start.
        @param name Element name.
        @param attr Attributes of the element.
    */
    protected void doStart(String name, Attributes attr)
    {
        // Attributes are read only while m_AttributesInitialized is false and the name equals
        // m_Tag, so a tag passed to the constructor decides which element supplies them.
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(attr);
        } else if (name.equals("composite-chart-type")) {
            m_Delegate = new CompositeChartTypeSAX("composite-chart-type");
        } else if (name.equals("on-configure")) {
            m_Delegate = new ScriptSAX("on-configure");
        } else if (name.equals("sub-plot")) {
            m_Delegate = new SubPlotSAX("sub-plot");
        } else {
            super.doStart(name, attr);
        }
    }


    /** Handles attributes. 
        @param attr Attributes of the element.
    */
    protected void initAttributes(Attributes attr)
    {
        m_CompositeChart.setCategory(attr.getValue("category"));

        m_CompositeChart.setType(attr.getValue("type"));

        // The chart keeps its existing locale whenever buildLocale yields null.
        Locale locale = BeanUtil.buildLocale(attr.getValue("locale"));
        if (locale != null) {
            m_CompositeChart.setLocale(locale);
        }

        String backgroundColor = attr.getValue("background-color");
        if (backgroundColor != null) {
            m_CompositeChart.setBackgroundColor(StandardColor.lookup(backgroundColor));
        }

        String subPlotGap = attr.getValue("subplot-gap");
        if (subPlotGap != null) {
            // Non-numeric text such as abc makes Double.valueOf throw NumberFormatException.
            m_CompositeChart.setSubPlotGap(Double.valueOf(subPlotGap));
        }
        // Unlike the guarded fields above, this is set even when the attribute is absent, so a
        // missing domain-range-type replaces the chart's Range default with null.
        m_CompositeChart.setDomainRangeType(attr.getValue("domain-range-type"));


        super.initAttributes(attr);
    }


    /** Handles element end.
        @param name Element name.
    */
    protected void doEnd(String name)
    {
        if (name.equals("composite-chart-type")) {
            // m_Delegate still holds the parser that doStart created for this child, so its object
            // is the one just built.
            m_CompositeChart.setChartType((ChartType)m_Delegate.getObject());
        } else if (name.equals("on-configure")) {
            m_CompositeChart.setOnConfigure((Script)m_Delegate.getObject());
        } else if (name.equals("sub-plot")) {
            SubPlot elt = (SubPlot)m_Delegate.getObject();
            // Sub-plots are appended in document order, so repeated sub-plot elements keep their
            // sequence.
            m_CompositeChart.addSubPlot(elt);
        } else {
            super.doEnd(name);
        }
    }
    /* INDENT-ON */
}
