/*
 * Writes an AbstractUi as an XML element with an optional plot-background attribute. Its
 * parameters go inside a nested "parameters" element, produced by handing the parameter iterator
 * to the output.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class AbstractUiSAXOut implements IBeanSAXOut
{
    public String getTagName()
    {
        return "abstract-ui";
    }

    public void output(ISAXOut aOut, IBean aBean)
    {
        AbstractUi obj = (AbstractUi)aBean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(obj, attrs);

        aOut.startElement(aBean.getTagName(), attrs);
        // Child output runs before the parameters block, so both sit inside this element in that
        // order.
        outputChild(aOut, obj);
        outputChildren(aOut, obj);
        aOut.endElement(aBean.getTagName());
    }

    public void output(ISAXOut aOut, IBean aBean, String aQName)
    {
        AbstractUi obj = (AbstractUi)aBean;
        AttributesImpl attrs = new AttributesImpl();

        buildAttributes(obj, attrs);

        aOut.startElement(aQName, attrs);
        outputChild(aOut, obj);
        outputChildren(aOut, obj);
        aOut.endElement(aQName);
    }

    public void buildAttributes(AbstractUi obj, AttributesImpl attrs)
    {
        String plotBackground = "plot-background";
        String elemPlotBackground = obj.getPlotBackground();        
        // The attribute is written only when a plot background is set.
        if (elemPlotBackground != null)
            attrs.addAttribute("", plotBackground, plotBackground, "CDATA", elemPlotBackground);        
    }

    public void outputChild(ISAXOut aOut, AbstractUi obj)
    {
    }

    public void outputChildren(ISAXOut aOut, AbstractUi obj)
    {
                    // The "parameters" element is written on every call, even when the map is
                    // empty. In that case the output holds an empty wrapper.
                    AttributesImpl params = new AttributesImpl();
            aOut.startElement("parameters", params);
            aOut.output(obj.getParameterIterator());
            
            aOut.endElement("parameters");
    }
}
