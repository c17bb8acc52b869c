/*
 * Parses an svg element into an SVG bean. The first start of the configured tag, while attributes
 * are not yet initialized, fills location, image resolution and the dynamic flag. A nested
 * "document" element is parsed by a BaseDocumentSAX delegate, and its result is stored with
 * setDocument when that element ends. All other tags go to RawElementSAX.
 */
package com.alvator.report2.raw.model;

import com.alvator.jdom.Document;
import com.alvator.sax.delegates.BaseDocumentSAX;

import org.xml.sax.Attributes;

public class SVGSAX extends RawElementSAX {
    protected SVG m_SVG;
    private String m_Tag;

    public SVGSAX() {
        this("svg");
    }

    public SVGSAX(String p_Tag) {
        m_Tag = p_Tag;
        setSVG(new SVG());
    }

    public String getTag() {
        return m_Tag;
    }

    /**
     * The same bean is registered with the superclass so that its inherited attributes and
     * children are filled on this object.
     */
    protected void setSVG(SVG p_SVG) {
        m_SVG = p_SVG;
        setRawElement(p_SVG);
    }

    public Object getObject() {
        return m_SVG;
    }

    protected void doStart(String elemName, Attributes attrs) {
        if (!m_AttributesInitialized && elemName.equals(m_Tag)) {
            initAttributes(attrs);
        } else {
            if (elemName.equals("document")) {
                // The nested document is parsed entirely by this delegate until doEnd collects its
                // result.
                m_Delegate = new BaseDocumentSAX();
            } else {
                super.doStart(elemName, attrs);
            }
        }
    }

    protected void initAttributes(Attributes p_Attrs) {
        m_SVG.setLocation(p_Attrs.getValue("location"));

        String resValue = p_Attrs.getValue("image-resolution");

        if (resValue != null) {
            // Integer.valueOf throws on non-numeric text. A negative number is stored as 0.
            m_SVG.setImageResolution(Integer.valueOf(resValue));
        }

        String dynValue = p_Attrs.getValue("dynamic");

        if (dynValue != null) {
            // Only the exact string "Yes" gives true, so "yes" or "true" is read as false.
            m_SVG.setDynamic("Yes".equals(
                    dynValue) ? Boolean.TRUE : Boolean.FALSE);
        }

        super.initAttributes(p_Attrs);
    }

    protected void doEnd(String elemName) {
        if (elemName.equals("document")) {
            // setDocument also clears any cached image and load error.
            m_SVG.setDocument((Document) m_Delegate.getObject());
        } else {
            super.doEnd(elemName);
        }
    }
}
