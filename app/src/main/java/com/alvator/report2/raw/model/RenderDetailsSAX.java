package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * Class to parse IX format for RenderDetails.
 * 
 * <BR>
 */
public class RenderDetailsSAX extends BasicSAXDelegate {

    /**
     * Instantiates a new RenderDetailsSAX element with default tag value.
     */
    public RenderDetailsSAX() {
        this("render-details");
    }

    /**
     * Instantiates a new RenderDetailsSAX element with specified tag value.
     * 
     * @param tag
     *            the tag name.
     */
    public RenderDetailsSAX(String tag) {
        m_Tag = tag;
        // A new RenderDetails per parser keeps each parsed element separate.
        setRenderDetails(new RenderDetails());
    }

    /**
     * Method to return the tag that this bean represents.
     * 
     * @return the tag that this bean represents.
     */
    public String getTag() {
        return m_Tag;
    }

    /**
     * Method to set the RenderDetails object represented by parsing.
     * 
     * @param obj
     *            the object to parse into.
     */
    protected void setRenderDetails(RenderDetails obj) {
        m_RenderDetails = obj;
    }

    public Object getObject() {
        return m_RenderDetails;
    }

    protected void doStart(String name, Attributes atts) {
        if (!m_AttributesInitialized && name.equals(m_Tag))
            initAttributes(atts);
        else if (name.equals("param")) {
            // Each param element gets its own delegate; doEnd collects that delegate's result when
            // the matching end tag arrives.
            m_Delegate = new ParameterSAX("param");
        } else
            super.doStart(name, atts);
    }

    /**
     * Method to initialize the attributes. Setups all the attributes from SAX
     * parsed attributes.
     * 
     * @param atts
     *            the attributes parsed.
     */
    protected void initAttributes(Attributes atts) {
        // A missing mime-type attribute stores null, which later makes copyAttrs and the exporter
        // leave the attribute out.
        m_RenderDetails.setMimeType(atts.getValue("mime-type"));
        super.initAttributes(atts);
    }

    protected void doEnd(String name) {
        if (name.equals("param")) {
            // This relies on a param start having set m_Delegate before the end tag; the parsed
            // Parameter is added under its key and replaces any earlier one.
            Parameter p = (Parameter) m_Delegate.getObject();
            m_RenderDetails.addParameter(p);
        } else
            super.doEnd(name);
    }

    protected RenderDetails m_RenderDetails;

    private String m_Tag;
}
