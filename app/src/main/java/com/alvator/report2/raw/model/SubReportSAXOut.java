/*
 * Writes a SubReport as a SAX element, either under its own tag name or under one the caller
 * gives. Attributes are built from locally set values only, so defaults resolved from styles are
 * never written, and keep-together uses the "Yes"/"No" form that SubReportSAX parses. The element
 * holds the base element's content first, then a "parameters" element that wraps every parameter
 * in list order.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SubReportSAXOut extends RawElementSAXOut
{
    public String getTagName()
    {
        return "sub-report";
    }

    /**
     * Uses the bean's own tag name for the start and end tags; the other overload is the same
     * apart from using a caller-given name.
     */
    public void output(ISAXOut out, IBean bean)
    {
        SubReport report = (SubReport) bean;
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(report, attributes);
        out.startElement(bean.getTagName(), attributes);
        outputChild(out, report);
        outputChildren(out, report);
        out.endElement(bean.getTagName());
    }

    public void output(ISAXOut out, IBean bean, String tagName)
    {
        SubReport report = (SubReport) bean;
        AttributesImpl attributes = new AttributesImpl();
        buildAttributes(report, attributes);
        out.startElement(tagName, attributes);
        outputChild(out, report);
        outputChildren(out, report);
        out.endElement(tagName);
    }

    /**
     * Reads the four local values by their positions after the offset, adding one attribute for
     * each value that is set, then appends the base element's attributes. A sub-report with
     * nothing set locally gets no attributes of its own.
     */
    public void buildAttributes(SubReport report, AttributesImpl attributes)
    {
        String attrName;
        String value = (String) report.getLocalPropertyValue(SubReport.getIndexOffset() + 1 - 1);

        if (value != null)
        {
            attrName = "report";
            attributes.addAttribute("", attrName, attrName, "CDATA", value);
        }

        value = (String) report.getLocalPropertyValue(SubReport.getIndexOffset() + 2 - 1);

        if (value != null)
        {
            attrName = "section";
            attributes.addAttribute("", attrName, attrName, "CDATA", value);
        }

        value = (String) report.getLocalPropertyValue(SubReport.getIndexOffset() + 3 - 1);

        if (value != null)
        {
            attrName = "data-source";
            attributes.addAttribute("", attrName, attrName, "CDATA", value);
        }

        attrName = "keep-together";
        Boolean keepTogether = (Boolean) report.getLocalPropertyValue(SubReport.getIndexOffset() + 4 - 1);

        if (keepTogether != null)
        {
            attributes.addAttribute("", attrName, attrName, "CDATA", keepTogether.booleanValue() ? "Yes" : "No");
        }

        super.buildAttributes(report, attributes);
    }

    public void outputChild(ISAXOut out, SubReport report)
    {
        super.outputChild(out, report);
    }

    /**
     * Writes the wrapper even when there are no parameters, which gives an empty "parameters"
     * element.
     */
    public void outputChildren(ISAXOut out, SubReport report)
    {
        super.outputChildren(out, report);
        out.startElement("parameters", new AttributesImpl());
        out.output(report.getParameterIterator());
        out.endElement("parameters");
    }
}
