/*
 * Reads a text element's formatting attributes from a SAX start tag into a TextElement, in the
 * "Yes"/"No" form that TextElement.copyAttrs writes. setTextElement must be called first so that
 * this handler and RawElementSAX work on the same element. doStart then hands the matching start
 * tag to initAttributes, which sets the text properties before the inherited ones.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class TextElementSAX extends RawElementSAX {
    protected void setTextElement(final TextElement text) {
        m_TextElement = text;
        setRawElement(text);
    }

    public Object getObject() {
        return m_TextElement;
    }

    /**
     * Only a start tag matching m_Tag, seen while attributes are not yet initialized, is read as
     * the element's own; any other tag goes to the superclass.
     */
    protected void doStart(final String qname, final Attributes attributes) {
        if (!m_AttributesInitialized && qname.equals(m_Tag)) {
            initAttributes(attributes);
        } else {
            super.doStart(qname, attributes);
        }
    }

    /**
     * String attributes are passed even when absent, so a missing one sets its field to null and
     * the default applies. Numeric ones use Integer.valueOf, so a value such as "12pt" throws
     * NumberFormatException. Boolean ones are true only for exactly "Yes"; "yes" or "true" read as
     * false.
     */
    protected void initAttributes(final Attributes attributes) {
        m_TextElement.setTextAlign(attributes.getValue("text-align"));
        m_TextElement.setFontName(attributes.getValue("font-name"));

        String _val;

        _val = attributes.getValue("font-size");
        if (_val != null) {
            m_TextElement.setFontSize(Integer.valueOf(_val));
        }

        _val = attributes.getValue("font-bold");
        if (_val != null) {
            m_TextElement.setFontBold("Yes".equals(_val) ? Boolean.TRUE : Boolean.FALSE);
        }

        _val = attributes.getValue("font-italic");
        if (_val != null) {
            m_TextElement.setFontItalic("Yes".equals(_val) ? Boolean.TRUE : Boolean.FALSE);
        }

        _val = attributes.getValue("font-underline");
        if (_val != null) {
            m_TextElement.setFontUnderline("Yes".equals(_val) ? Boolean.TRUE : Boolean.FALSE);
        }

        _val = attributes.getValue("font-strikethrough");
        if (_val != null) {
            m_TextElement.setFontStrikethrough("Yes".equals(_val) ? Boolean.TRUE : Boolean.FALSE);
        }

        _val = attributes.getValue("text-indent");
        if (_val != null) {
            m_TextElement.setFirstLineIndent(Integer.valueOf(_val));
        }

        m_TextElement.setFontColor(attributes.getValue("font-color"));

        m_TextElement.setVerticalAlign(attributes.getValue("vertical-align"));

        m_TextElement.setURL(attributes.getValue("url"));

        m_TextElement.setURLDescription(attributes.getValue("url-description"));

        m_TextElement.setURLTarget(attributes.getValue("url-target"));

        _val = attributes.getValue("keep-together");
        if (_val != null) {
            m_TextElement.setKeepTogether("Yes".equals(_val) ? Boolean.TRUE : Boolean.FALSE);
        }
        // Inherited attributes are read after the text ones.
        super.initAttributes(attributes);
    }

    protected void doEnd(final String qname) {
        super.doEnd(qname);
    }

    protected TextElement m_TextElement;
    private String m_Tag;
}
