/*
 * Writes an XYUi bean as an XML element, mirroring what XYUiSAX reads. Each output overload
 * collects the gridline flags and the inherited attributes, opens the element, writes the axis,
 * value and position children, then writes the inherited repeated children. It closes the element
 * with the same name it opened.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class XYUiSAXOut
    extends AbstractUiSAXOut
{
    public XYUiSAXOut()
    {
        super();
    }

    public String getTagName()
    {
        return "xy-ui";
    }

    public void output(ISAXOut output, 
                       IBean bean)
    {
        XYUi ui = (XYUi)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(ui, atts);
        output.startElement(bean.getTagName(), atts);
        outputChild(output, ui);
        outputChildren(output, ui);
        output.endElement(bean.getTagName());
    }

    public void output(ISAXOut output, 
                       IBean bean,
                       String name)
    {
        XYUi ui = (XYUi)bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(ui, atts);
        output.startElement(name, atts);
        outputChild(output, ui);
        outputChildren(output, ui);
        output.endElement(name);
    }

    public void buildAttributes(XYUi ui, AttributesImpl atts)
    {
        String key = "domain-gridlines-visible";
        // Flags are written as "Yes" or "No", and XYUiSAX reads only "Yes" back as true. The empty
        // namespace URI, with identical local and qualified names, gives plain unprefixed
        // attributes.
        atts.addAttribute("", key, key, "CDATA", ui.isDomainGridlinesVisible() ? "Yes" : "No");
        key = "range-gridlines-visible";
        atts.addAttribute("", key, key, "CDATA", ui.isRangeGridlinesVisible() ? "Yes" : "No");

        super.buildAttributes(ui, atts);
    }

    public void outputChild(ISAXOut output, XYUi ui)
    {
        super.outputChild(output, ui);
        // These child names match the tags XYUiSAX dispatches on, so each child is read back into
        // the same setter.
        output.output(ui.getXAxis(), "x-axis");
        output.output(ui.getYAxis(), "y-axis");
        output.output(ui.getValue(), "value");
        output.output(ui.getPositivePosition(), "positive");
        output.output(ui.getNegativePosition(), "negative");
    }

    public void outputChildren(ISAXOut output, XYUi ui)
    {
        super.outputChildren(output, ui);
    }

}
