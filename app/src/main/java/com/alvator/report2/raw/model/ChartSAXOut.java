/*
 * Writes a Chart as a SAX element. buildAttributes turns locally set values into attributes, then
 * the element is opened, RawElementSAXOut's child output runs, followed by the chart's embedded
 * document as a "document" child and RawElement's children, and the element is closed. Attribute
 * names and the Yes/No form of preview match what ChartSAX reads, so the output parses back into
 * the same local values.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import java.util.Locale;

import org.xml.sax.helpers.AttributesImpl;

public class ChartSAXOut extends RawElementSAXOut {
    public ChartSAXOut() {
        super();
    }

    public String getTagName() {
        return "chart";
    }

    public void output(ISAXOut so, IBean element) {
        Chart chart = (Chart) element;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(chart, attrs);

        // The attributes must be complete before startElement, which is why buildAttributes runs
        // first.
        so.startElement(element.getTagName(), attrs);

        // include child element
        outputChild(so, chart);

        // include children list
        outputChildren(so, chart);

        so.endElement(element.getTagName());
    }

    /**
     * Same as the other overload but under a tag chosen by the caller; ChartSAX(String) can read
     * it back under that tag.
     */
    public void output(ISAXOut so, IBean element, String tagName) {
        Chart chart = (Chart) element;
        AttributesImpl attrs = new AttributesImpl();
        buildAttributes(chart, attrs);

        so.startElement(tagName, attrs);

        // include child element
        outputChild(so, chart);

        // include children list
        outputChildren(so, chart);

        so.endElement(tagName);
    }

    public void buildAttributes(Chart chart, AttributesImpl attrs) {
        String attrName;
        Object objVal;

        // common attributes
        attrName = "locale";
        // Reads the stored field rather than getLocale, so a locale that comes only from a style
        // is not written and still comes from the style after reading back. The index
        // m_IndexOffset + k - 1 selects own property k.
        objVal =
            (Locale) chart.getLocalPropertyValue(Chart.getIndexOffset() +
                                        1 - 1);
        if (objVal != null) {
            attrs.addAttribute("", attrName, attrName, "CDATA", objVal.toString());
        }
        attrName = "url";
        objVal =
            chart.getLocalPropertyValue(Chart.getIndexOffset() +
                                        2 - 1);
        if (objVal != null) {
            attrs.addAttribute("", attrName, attrName, "CDATA", (String)objVal);
        }
        attrName = "url-description";
        objVal =
            chart.getLocalPropertyValue(Chart.getIndexOffset() +
                                        3 - 1);
        if (objVal != null) {
            attrs.addAttribute("", attrName, attrName, "CDATA", (String)objVal);
        }
        attrName = "url-target";
        objVal =
            chart.getLocalPropertyValue(Chart.getIndexOffset() +
                                        4 - 1);
        if (objVal != null) {
            attrs.addAttribute("", attrName, attrName, "CDATA", (String)objVal);
        }
        attrName = "image-resolution";
        objVal =
            (Integer) chart.getLocalPropertyValue(Chart.getIndexOffset() +
                                        5 - 1);
        if (objVal != null) {
            attrs.addAttribute("", attrName, attrName, "CDATA", objVal.toString());
        }
        attrName = "preview";
        objVal =
            chart.getLocalPropertyValue(Chart.getIndexOffset() +
                                        6 - 1);
        if (objVal != null) {
            // An unset preview is skipped, but a chart fresh from the constructor holds TRUE and
            // therefore writes preview="Yes".
            attrs.addAttribute("", attrName, attrName, "CDATA", ((Boolean)objVal).booleanValue() ? "Yes" : "No");
        }

        // chart-specific attributes
        String value = null;

        // These getters return the raw fields with no style fallback, so null omits the attribute;
        // the default data range is written as datarange="Group".
        value = chart.getDataSource();
        if (value != null) {
            attrName = "datasource";
            attrs.addAttribute("", attrName, attrName, "CDATA", value);
        }
        value = chart.getDataRange();
        if (value != null) {
            attrName = "datarange";
            attrs.addAttribute("", attrName, attrName, "CDATA", value);
        }
        value = chart.getChartURL();
        if (value != null) {
            attrName = "chart-url";
            attrs.addAttribute("", attrName, attrName, "CDATA", value);
        }

        // RawElement's attributes are added after the chart's own.
        super.buildAttributes(chart, attrs);
    }

    public void outputChild(ISAXOut so, Chart chart) {
        // The document is written after RawElement's child output, under the same "document" tag
        // that ChartSAX hands to its document delegate.
        super.outputChild(so, chart);

        // document child
        so.output(chart.getDocument(), "document");
    }

    public void outputChildren(ISAXOut so, Chart chart) {
        super.outputChildren(so, chart);
    }
}
