/*
 * Writes a CompositeChartType. It adds the inverted and retain-key-order attributes and a
 * composite-chart-ui child to what ChartTypeSAXOut writes for the inherited chart-type part. Where
 * each step calls the superclass, before or after its own work, fixes where the added items
 * appear.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Export this bean to XML file.
 */
public class CompositeChartTypeSAXOut extends ChartTypeSAXOut 
{
    /* INDENT-OFF */
    /**
     * @return Return the tag name.
     */
    public String getTagName() { 
        return "composite-chart-type"; 
    }
    /** 
     * Export to..
     * @param saxOut The SAXOut.
     * @param bean The object implementing this interface.
     */
    public void output(ISAXOut saxOut, IBean bean) {
        CompositeChartType obj = (CompositeChartType)bean;
        AttributesImpl attrList = new AttributesImpl();
        buildAttributes(obj, attrList);
        saxOut.startElement(bean.getTagName(), attrList);
        outputChild(saxOut, obj);
        outputChildren(saxOut, obj);
        saxOut.endElement(bean.getTagName());

    }

    public void output(ISAXOut saxOut, IBean bean, String name) {
        CompositeChartType obj = (CompositeChartType)bean;
        AttributesImpl attrList = new AttributesImpl();
        buildAttributes(obj, attrList);
        saxOut.startElement(name, attrList);
        outputChild(saxOut, obj);
        outputChildren(saxOut, obj);
        saxOut.endElement(name);

    }

    public void buildAttributes(CompositeChartType obj, AttributesImpl attrList) {
        String attrName;
        boolean value;
        value = obj.isInverted();
        attrName = "inverted";
        // Both booleans are always written, as Yes or No, and the parser treats only Yes as true.
        attrList.addAttribute("", attrName, attrName, "CDATA", value ? "Yes" : "No");

        attrName = "retain-key-order";
        value = obj.isRetainKeyOrder();
        attrList.addAttribute("", attrName, attrName, "CDATA", value ? "Yes" : "No");

        // The inherited attributes follow the two added here.
        super.buildAttributes(obj, attrList);
    }
    public void outputChild(ISAXOut saxOut, CompositeChartType obj) {
        // Inherited children are written before the UI element.
        super.outputChild(saxOut, obj);
        CompositeChartUi compositeChartUi = obj.getCompositeChartUi();
        saxOut.output(compositeChartUi, "composite-chart-ui");

    }
    public void outputChildren(ISAXOut saxOut, CompositeChartType obj) {
        // There are no repeated children of its own, so only the inherited ones are written.
        super.outputChildren(saxOut, obj);
    }
    /* INDENT-ON */
}
