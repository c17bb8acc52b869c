/*
 * Parses a composite chart element from SAX events into a CompositeChart created by the
 * constructor. The first start tag that matches the configured tag name fills properties from its
 * attributes. A nested document element is handed to a BaseDocumentSAX delegate, and its end event
 * stores the built document on the chart; all other events go to RawElementSAX.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

public class CompositeChartSAX
    extends RawElementSAX
{
    protected CompositeChart m_CompositeChart;
    private String m_Tag;

    public CompositeChartSAX()
    {
        this("composite-chart");
    }

    /**
     * The tag parameter lets the same parser read the element under another name; the new chart is
     * also registered as the base raw element.
     */
    public CompositeChartSAX(String tag)
    {
        super();
        m_Tag = tag;
        setCompositeChart(new CompositeChart());
    }

    public String getTag()
    {
        return m_Tag;
    }

    protected void setCompositeChart(CompositeChart compositeChart)
    {
        m_CompositeChart = compositeChart;
        setRawElement(m_CompositeChart);
    }

    public Object getObject()
    {
        return m_CompositeChart;
    }

    protected void doStart(String name, Attributes attributes)
    {
        // Attributes are read only for a matching tag while m_AttributesInitialized is false;
        // other tags fall through.
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(attributes);
        } else if (name.equals("document")) {
            m_Delegate = new com.alvator.sax.delegates.BaseDocumentSAX();
        } else {
            super.doStart(name, attributes);
        }
    }

    protected void initAttributes(Attributes attributes)
    {
        String value;
        Locale locale = BeanUtil.buildLocale(
            attributes.getValue("locale"));
        if (locale != null) {
            m_CompositeChart.setLocale(locale);
        }
        // An absent attribute passes null, which leaves that value unset; setURL also trims the
        // value.
        m_CompositeChart.setURL(attributes.getValue("url"));
        m_CompositeChart.setURLDescription(
            attributes.getValue("url-description"));
        m_CompositeChart.setURLTarget(attributes.getValue("url-target"));
        value = attributes.getValue("image-resolution");
        if (value != null) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException; negative
            // numbers are clamped to zero by the setter.
            m_CompositeChart.setImageResolution(Integer.valueOf(value));
        }
        value = attributes.getValue("preview");
        if (value != null) {
            // Only the exact string "Yes" gives TRUE; any other value, such as "yes" or "No",
            // gives FALSE.
            m_CompositeChart.setPreview("Yes".equals(value) ?
                                        Boolean.TRUE : Boolean.FALSE);
        }
        m_CompositeChart.setChartURL(attributes.getValue("chart-url"));
        super.initAttributes(attributes);
    }

    protected void doEnd(String name)
    {
        if (name.equals("document")) {
            // The delegate installed in doStart holds the parsed document; setDocument also drops
            // any cached image.
            m_CompositeChart.setDocument(
                (com.alvator.jdom.Document) m_Delegate.getObject());
        } else {
            super.doEnd(name);
        }
    }

}
