/*
 * Builds a Chart from SAX events. The opening tag's attributes fill the chart, a nested "document"
 * element is parsed by a BaseDocumentSAX delegate and stored on the chart when that element ends,
 * and all other elements go to RawElementSAX.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Document;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.delegates.BaseDocumentSAX;

import java.util.Locale;

import org.xml.sax.Attributes;

public class ChartSAX extends RawElementSAX {
    protected Chart m_Chart;

    private String m_Tag;

    public ChartSAX() {
        this("chart");
    }

    /**
     * The tag is configurable, so a chart written under another element name, as ChartSAXOut's
     * tag-name overload does, can be read back.
     */
    public ChartSAX(String tag) {
        super();
        m_Tag = tag;
        setChart(new Chart());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setChart(Chart chart) {
        m_Chart = chart;
        setRawElement(m_Chart);
    }

    public Object getObject() {
        return m_Chart;
    }

    protected void doStart(String qName, Attributes atts) {
        if (!m_AttributesInitialized && qName.equals(m_Tag)) {
            initAttributes(atts);

        } else if (qName.equals("document")) {
            m_Delegate = new BaseDocumentSAX();

        } else {
            super.doStart(qName, atts);
        }
    }

    protected void initAttributes(Attributes atts) {
        // Common attributes
        Locale locale = BeanUtil.buildLocale(atts.getValue("locale"));
        if (locale != null) {
            m_Chart.setLocale(locale);
        }
        m_Chart.setURL(atts.getValue("url"));
        m_Chart.setURLDescription(atts.getValue("url-description"));
        m_Chart.setURLTarget(atts.getValue("url-target"));
        String tmp = atts.getValue("image-resolution");
        if (tmp != null) {
            // Integer.valueOf throws NumberFormatException on non-numeric text; a negative number
            // is clamped to 0 by the setter.
            m_Chart.setImageResolution(Integer.valueOf(tmp));
        }
        tmp = atts.getValue("preview");
        if (tmp != null) {
            // Only the exact text "Yes" gives TRUE, so "yes" or "true" give FALSE; this matches
            // the Yes/No that Chart and ChartSAXOut write.
            m_Chart.setPreview("Yes".equals(tmp) ? Boolean.TRUE : Boolean.FALSE);
        }

        // Chart attributes
        m_Chart.setDataSource(atts.getValue("datasource"));
        // These run even when the attribute is absent, so a missing datarange replaces the default
        // "Group" with null.
        m_Chart.setDataRange(atts.getValue("datarange"));
        m_Chart.setChartURL(atts.getValue("chart-url"));
        super.initAttributes(atts);
    }

    protected void doEnd(String qName) {
        if (qName.equals("document")) {
            // The delegate created when "document" started holds the parsed document; setDocument
            // also clears any cached image.
            m_Chart.setDocument((Document) m_Delegate.getObject());

        } else {
            super.doEnd(qName);
        }
    }
}
