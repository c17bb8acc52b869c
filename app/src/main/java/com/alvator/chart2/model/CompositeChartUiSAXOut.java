/*
 * Writes a CompositeChartUi under the composite-chart-ui tag and leaves attributes and children to
 * CategoryUiSAXOut, adding only the tag name and the cast to CompositeChartUi.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Export this bean to XML file.
 */
public class CompositeChartUiSAXOut extends CategoryUiSAXOut 
{
    /* INDENT-OFF */
    /**
     * @return Return the tag name.
     */
    public String getTagName() { 
        return "composite-chart-ui"; 
    }
    /** 
     * Export to..
     * @param saxOut The SAXOut.
     * @param bean The object implementing this interface.
     */
    public void output(ISAXOut saxOut, IBean bean) {
        // A bean of any other class makes this cast throw ClassCastException.
        CompositeChartUi obj = (CompositeChartUi)bean;
        AttributesImpl attrList = new AttributesImpl();
        buildAttributes(obj, attrList);
        saxOut.startElement(bean.getTagName(), attrList);
        outputChild(saxOut, obj);
        outputChildren(saxOut, obj);
        saxOut.endElement(bean.getTagName());

    }

    /**
     * Used when the caller chooses the element name instead of taking it from getTagName.
     */
    public void output(ISAXOut saxOut, IBean bean, String name) {
        CompositeChartUi obj = (CompositeChartUi)bean;
        AttributesImpl attrList = new AttributesImpl();
        buildAttributes(obj, attrList);
        saxOut.startElement(name, attrList);
        outputChild(saxOut, obj);
        outputChildren(saxOut, obj);
        saxOut.endElement(name);

    }

    public void buildAttributes(CompositeChartUi obj, AttributesImpl attrList) {
        // The three build and output steps only forward to the superclass, so whatever
        // CategoryUiSAXOut writes for them is written here unchanged.
        super.buildAttributes(obj, attrList);
    }
    public void outputChild(ISAXOut saxOut, CompositeChartUi obj) {
        super.outputChild(saxOut, obj);
    }
    public void outputChildren(ISAXOut saxOut, CompositeChartUi obj) {
        super.outputChildren(saxOut, obj);
    }
    /* INDENT-ON */
}
