/*
 * Writes a CompositeChart back out as SAX events, in the form CompositeChartSAX reads. Each output
 * call builds the attributes and opens the element. It then writes the base child content, the
 * embedded document as a "document" child and the base children, and closes the element.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

public class CompositeChartSAXOut extends RawElementSAXOut
{
    public String getTagName() {
        return "composite-chart";
    }

    /**
     * Uses the bean's own tag name for both the start and end events.
     */
    public void output(ISAXOut delegate, IBean bean) {
        CompositeChart container = (CompositeChart) bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(container, atts);
        delegate.startElement(bean.getTagName(), atts);
        outputChild(delegate, container);
        outputChildren(delegate, container);
        delegate.endElement(bean.getTagName());
    }

    /**
     * Runs the same sequence under an element name chosen by the caller.
     */
    public void output(ISAXOut delegate, IBean bean, String name) {
        CompositeChart container = (CompositeChart) bean;
        AttributesImpl atts = new AttributesImpl();
        buildAttributes(container, atts);
        delegate.startElement(name, atts);
        outputChild(delegate, container);
        outputChildren(delegate, container);
        delegate.endElement(name);
    }

    /**
     * Only locally set values become attributes, read through getLocalPropertyValue, so defaults
     * from styles or parents are not written and are resolved as defaults again on reading. Own
     * attributes come before the base class ones in the list.
     */
    public void buildAttributes(CompositeChart container,
                                AttributesImpl atts) {
        // XML Attribute name
        String attrName;
        // Value of XML Attribute
        String attrValue;
        // Value of XML Attribute
        Object value;
        // Locale attribute
        attrName = "locale";
        // Offset + 1 - 1 is the locale, the first own property; the later blocks use positions 2
        // to 6 in the same way.
        value = container.getLocalPropertyValue(
            (CompositeChart.getIndexOffset() + 1) - 1);
        if (value != null) {
            attrValue = ((Locale) value).toString();
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }
        // URL attribute
        attrName = "url";
        value = container.getLocalPropertyValue(
            (CompositeChart.getIndexOffset() + 2) - 1);
        if (value != null) {
            attrValue = ((String) value);
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }
        // URLDescription attribute
        attrName = "url-description";
        value = container.getLocalPropertyValue(
            (CompositeChart.getIndexOffset() + 3) - 1);
        if (value != null) {
            attrValue = ((String) value);
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }
        // URLTarget attribute
        attrName = "url-target";
        value = container.getLocalPropertyValue(
            (CompositeChart.getIndexOffset() + 4) - 1);
        if (value != null) {
            attrValue = ((String) value);
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }
        // ImageResolution attribute
        attrName = "image-resolution";
        value = container.getLocalPropertyValue(
            (CompositeChart.getIndexOffset() + 5) - 1);
        if (value != null) {
            attrValue = ((Integer) value).toString();
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }
        // Preview attribute
        attrName = "preview";
        value = container.getLocalPropertyValue(
            (CompositeChart.getIndexOffset() + 6) - 1);
        if (value != null) {
            // Preview is spelled Yes or No to match the parser; a new chart has preview TRUE set
            // locally, so it writes preview="Yes".
            attrValue = ((Boolean) value).booleanValue() ? "Yes" : "No";
            atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }
        // ChartURL attribute
        value = container.getChartURL();
        if (value != null) {
          attrName = "chart-url";
          attrValue = (String)value;
          atts.addAttribute("", attrName, attrName, "CDATA", attrValue);
        }
        super.buildAttributes(container, atts);
    }

    public void outputChild(ISAXOut delegate, CompositeChart container) {
        super.outputChild(delegate, container);
        // The document follows the base child content under the fixed name "document", which
        // CompositeChartSAX hands to its document delegate.
        delegate.output(container.getDocument(), "document");
    }

    public void outputChildren(ISAXOut delegate, CompositeChart container) {
        super.outputChildren(delegate, container);
    }

}
