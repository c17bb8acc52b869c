/*
 * Builds a SubReport while SAX events are parsed. The element's own start tag fills the report,
 * section, data-source and keep-together attributes, and each "param" child is handed to a
 * ParameterSAX delegate. When a param element ends, the delegate's result is appended to the
 * parameter list. Every other tag goes to the base raw-element handler. The tag name can be set,
 * so other element names can be parsed into a SubReport as well.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class SubReportSAX extends RawElementSAX
{
    public SubReportSAX()
    {
        this("sub-report");
    }

    public SubReportSAX(String tag)
    {
        m_Tag = tag;
        setSubReport(new SubReport());
    }

    public String getTag()
    {
        return m_Tag;
    }

    /**
     * Gives the same object to the base handler, so base attributes and children are stored on
     * this sub-report.
     */
    protected void setSubReport(SubReport subReport)
    {
        m_SubReport = subReport;
        setRawElement(subReport);
    }

    public Object getObject()
    {
        return m_SubReport;
    }

    /**
     * The attribute step runs only for the element's own tag and only while attributes are not yet
     * initialized; after that, a nested tag with the same name falls through to the checks below.
     */
    protected void doStart(String tag, Attributes attributes)
    {
        if ((!m_AttributesInitialized) && (tag.equals(m_Tag)))
        {
            initAttributes(attributes);
        }
        else
        {
            if (tag.equals("param"))
            {
                m_Delegate = new ParameterSAX("param");
            }
            else
            {
                super.doStart(tag, attributes);
            }
        }
    }

    protected void initAttributes(Attributes attributes)
    {
        m_SubReport.setReportName(attributes.getValue("report"));
        m_SubReport.setSectionName(attributes.getValue("section"));
        m_SubReport.setDataSourceName(attributes.getValue("data-source"));

        String keepTogether = attributes.getValue("keep-together");

        if (keepTogether != null)
        {
            // Only the exact string "Yes" gives true; any other value, such as "yes" or "No",
            // gives false.
            m_SubReport.setKeepTogether("Yes".equals(keepTogether) ? Boolean.TRUE : Boolean.FALSE);
        }

        super.initAttributes(attributes);
    }

    /**
     * Relies on the delegate made at the matching "param" start, so parameters are appended in
     * document order.
     */
    protected void doEnd(String tag)
    {
        if (tag.equals("param"))
        {
            Parameter parameter = (Parameter) m_Delegate.getObject();
            m_SubReport.addParameter(parameter);
        }
        else
        {
            super.doEnd(tag);
        }
    }

    protected SubReport m_SubReport;
    private String m_Tag;
}
