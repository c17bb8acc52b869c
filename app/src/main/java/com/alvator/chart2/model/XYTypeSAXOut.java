/*
 * Writes an XY chart type bean as an XML element through an ISAXOut sink. Both output overloads do
 * the same steps in order: build the inherited attributes, open the element, write the fixed
 * children and then the inherited repeated children, and close the element with the same name they
 * opened.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class XYTypeSAXOut
    extends ChartTypeSAXOut
{
    public XYTypeSAXOut()
    {
        super();
    }

    public String getTagName()
    {
        return "xy";
    }

    public void output(ISAXOut output, 
                       IBean bean)
    {
        XYType type = (XYType)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(type, atts);
        output.startElement(bean.getTagName(), atts);
        outputChild(output, type);
        outputChildren(output, type);
        output.endElement(bean.getTagName());
    }

    /**
     * Same as the one-argument form, but the caller's name is used for both the start and end tags
     * instead of the bean's own tag name.
     */
    public void output(ISAXOut output, 
                       IBean bean,
                       String name)
    {
        XYType type = (XYType)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(type, atts);
        output.startElement(name, atts);
        outputChild(output, type);
        outputChildren(output, type);
        output.endElement(name);
    }

    public void buildAttributes(XYType type, AttributesImpl atts)
    {
        super.buildAttributes(type, atts);
    }

    public void outputChild(ISAXOut output, XYType type)
    {
        super.outputChild(output, type);
        
        // These elements come after the inherited fixed children. The two sources get explicit
        // element names, while the XY UI is passed without one.
        output.output(type.getKeySource(), "key-source");
        output.output(type.getValueSource(), "value-sources");

        output.output(type.getXYUi());
    }

    public void outputChildren(ISAXOut output, XYType type)
    {
        super.outputChildren(output, type);
    }

}
