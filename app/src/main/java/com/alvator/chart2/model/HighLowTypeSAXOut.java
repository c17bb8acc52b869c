/*
 * Writes a HighLowType back out as XML, producing the tag names that HighLowTypeSAX reads. Each
 * output call builds the attributes, opens the element, writes inherited and high-low children in
 * order, then closes it.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HighLowTypeSAXOut extends ChartTypeSAXOut
{
    public String getTagName()
    {
        return "highlow";
    }
    
    public void output(ISAXOut out, IBean bean)
    {
        HighLowType highLowType = (HighLowType)bean;
        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(highLowType, atts);
        out.startElement(bean.getTagName(), atts);

        outputChild(out, highLowType);
        outputChildren(out, highLowType);

        out.endElement(bean.getTagName());
    }
    
    public void output(ISAXOut out, IBean bean, String tagName)
    {
        HighLowType highLowType = (HighLowType)bean;
        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(highLowType, atts);
        out.startElement(tagName, atts);

        outputChild(out, highLowType);
        outputChildren(out, highLowType);

        out.endElement(tagName);
    }
    
    /**
     * Adds no attributes of its own; everything comes from the ChartType writer.
     */
    public void buildAttributes(HighLowType highLowType, AttributesImpl atts)
    {
        super.buildAttributes(highLowType, atts);
    }
    
    public void outputChild(ISAXOut out, HighLowType highLowType)
    {
        // After the inherited children come the six sources in the order date, high, low, open,
        // close and volume, then the UI under "high-low-ui". These match the names that
        // HighLowTypeSAX dispatches on.
        super.outputChild(out, highLowType);

        out.output(highLowType.getDateSource(), "date-source");
        out.output(highLowType.getHighSource(), "high-source");
        out.output(highLowType.getLowSource(), "low-source");
        out.output(highLowType.getOpenSource(), "open-source");
        out.output(highLowType.getCloseSource(), "close-source");
        out.output(highLowType.getVolumeSource(), "volume-source");
        out.output(highLowType.getHighLowUi(), "high-low-ui");
    }
    
    public void outputChildren(ISAXOut out, HighLowType highLowType)
    {
        super.outputChildren(out, highLowType);

    }
}
