/*
 * Writes a CompositeChart as an XML element through an ISAXOut. Attributes are gathered first,
 * then the element is opened, the chart type and on-configure script are written, then every
 * sub-plot, and the element is closed. The two output methods differ only in whether the element
 * name comes from the bean's getTagName or from the caller. Attribute names match those
 * CompositeChartSAX reads.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.Script;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;
import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.util.List;
import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Export this bean to XML file.
 */
public class CompositeChartSAXOut implements IBeanSAXOut 
{
    /* INDENT-OFF */
    /**
     * @return Return the tag name.
     */
    public String getTagName() { 
        return "composite-chart"; 
    }
    /** 
     * Export to..
     * @param saxOut The SAXOut.
     * @param bean The object implementing this interface.
     */
    public void output(ISAXOut saxOut, IBean bean) {
        // Fails with ClassCastException unless the bean is a CompositeChart.
        CompositeChart obj = (CompositeChart)bean;
        AttributesImpl attrList = new AttributesImpl();
        // Attributes must be complete before startElement, because they travel with the opening
        // tag.
        buildAttributes(obj, attrList);
        saxOut.startElement(bean.getTagName(), attrList);
        outputChild(saxOut, obj);
        outputChildren(saxOut, obj);
        saxOut.endElement(bean.getTagName());

    }

    public void output(ISAXOut saxOut, IBean bean, String name) {
        CompositeChart obj = (CompositeChart)bean;
        AttributesImpl attrList = new AttributesImpl();
        buildAttributes(obj, attrList);
        saxOut.startElement(name, attrList);
        outputChild(saxOut, obj);
        outputChildren(saxOut, obj);
        saxOut.endElement(name);

    }

    public void buildAttributes(CompositeChart obj, AttributesImpl attrList) {
        String name;

        // Null values are left out rather than written empty, and the same variable is reused for
        // each string value.
        name = obj.getCategory();
        if (name != null) {
            String attrName = "category";
            attrList.addAttribute("", attrName, attrName, "CDATA", name);
        }
        name = obj.getType();
        if (name != null) {
            String attrName = "type";
            attrList.addAttribute("", attrName, attrName, "CDATA", name);
        }
        String attrName = "locale";
        Locale locale = obj.getLocale();
        if (locale != null) {
            attrList.addAttribute("", attrName, attrName, "CDATA", 
                                  locale.toString());
        }

        attrName = "background-color";
        Color color = obj.getBackgroundColor();
        // A colour for which StandardColor gives no name is not written.
        name = StandardColor.getColorName(color);
        if (name != null) {
            attrList.addAttribute("", attrName, attrName, "CDATA", name);
        }

        attrName = "subplot-gap";
        Double value = obj.getSubPlotGap();
        if (value != null) {
            // Double.toString gives text such as 0.5, which Double.valueOf reads back when
            // parsing.
            attrList.addAttribute("", attrName, attrName, "CDATA", 
                                  value.toString());
        }

        name = obj.getDomainRangeType();
        if (name != null) {
            String attrName1 = "domain-range-type";
            attrList.addAttribute("", attrName1, attrName1, "CDATA", name);
        }

    }
    public void outputChild(ISAXOut saxOut, CompositeChart obj) {
        ChartType chartType = obj.getChartType();
        // No element name is passed for the chart type, unlike the script, which is written as
        // on-configure to match the name the parser looks for.
        saxOut.output(chartType);

        Script onConfigure = obj.getOnConfigure();
        saxOut.output(onConfigure, "on-configure");

    }
    public void outputChildren(ISAXOut saxOut, CompositeChart obj) {
        List<SubPlot> subPlotList = obj.getSubPlotList();
        // Sub-plots are written in list order, which the parser restores by appending.
        saxOut.output(subPlotList.iterator());

    }
    /* INDENT-ON */
}
