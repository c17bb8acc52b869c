/*
 * Writes a HighLowUi as XML with the element names that HighLowUiSAX reads back. Each output call
 * builds the inherited attributes, opens the element, writes the children and closes it.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class HighLowUiSAXOut extends AbstractUiSAXOut
{
    public String getTagName()
    {
        return "highlow-ui";
    }
    
    public void output(ISAXOut out, IBean bean)
    {
        HighLowUi highLowUi = (HighLowUi)bean;
        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(highLowUi, atts);
        out.startElement(bean.getTagName(), atts);

        outputChild(out, highLowUi);
        outputChildren(out, highLowUi);

        out.endElement(bean.getTagName());
    }
    
    public void output(ISAXOut out, IBean bean, String tagName)
    {
        HighLowUi highLowUi = (HighLowUi)bean;
        
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(highLowUi, atts);
        out.startElement(tagName, atts);

        outputChild(out, highLowUi);
        outputChildren(out, highLowUi);

        out.endElement(tagName);
    }
    
    public void buildAttributes(HighLowUi highLowUi, AttributesImpl atts)
    {
        super.buildAttributes(highLowUi, atts);
    }
    
    public void outputChild(ISAXOut out, HighLowUi highLowUi)
    {
        // Inherited children come first, then "key-axis", "value-axis" and "value", read through
        // the key and value getters that back getXAxis and getYAxis.
        super.outputChild(out, highLowUi);

        out.output(highLowUi.getKeyAxis(), "key-axis");
        out.output(highLowUi.getValueAxis(), "value-axis");
        out.output(highLowUi.getValue(), "value");
    }
    
    public void outputChildren(ISAXOut out, HighLowUi highLowUi)
    {
        super.outputChildren(out, highLowUi);

    }
}
