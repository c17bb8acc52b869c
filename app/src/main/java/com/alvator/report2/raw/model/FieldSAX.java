/*
 * Parses a field element into a Field. The opening tag's attributes are copied into the Field
 * once. Nested format and control-source elements are handed to delegate parsers, whose results
 * are stored when their end tag arrives. Every other element name goes to the text element parser.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BeanUtil;

import java.util.Locale;

import org.xml.sax.Attributes;

@SuppressWarnings("unused")
public class FieldSAX extends TextElementSAX {

    public FieldSAX() {
        this("field");
    }

    public FieldSAX(String tag) {
        m_Tag = tag;
        // The Field is created up front, so getObject returns an object even before any element
        // has been parsed.
        setField(new Field());
    }

    public String getTag() {
        return m_Tag;
    }

    /**
     * Keeps this class and the superclass pointed at the same object, so both sets of properties
     * land on one Field.
     */
    protected void setField(Field field) {
        m_Field = field;
        setTextElement(field);
    }

    public Object getObject() {
        return m_Field;
    }

    protected void doStart(String name, Attributes a) {
        // Only the first own-tag start reads attributes; a later element with that name falls
        // through to the other branches.
        if (!m_AttributesInitialized && name.equals(m_Tag)) {
            initAttributes(a);
        } else if (name.equals("format")) {
            m_Delegate = new FormatSAX("format");
        } else if (name.equals("control-source")) {
            m_Delegate = new ControlSourceSAX("control-source");
        } else {
            super.doStart(name, a);
        }
    }

    protected void initAttributes(Attributes a) {
    	// A null result from buildLocale leaves the locale unset.
    	Locale locale = BeanUtil.buildLocale(a.getValue("locale"));
    	if (locale != null)
    		m_Field.setLocale(locale);
    	String hideDuplicates = a.getValue("hide-duplicates");
    	if (hideDuplicates != null)
    		m_Field.setHideDuplicates("Yes".equals(hideDuplicates) ? Boolean.TRUE : Boolean.FALSE);
    	String autoWrap = a.getValue("auto-wrap");
    	if (autoWrap != null)
    		m_Field.setAutoWrap("Yes".equals(autoWrap) ? Boolean.TRUE : Boolean.FALSE);
    	String orientation = a.getValue("orientation");
    	// A non-numeric value makes Integer.valueOf throw NumberFormatException.
    	if (orientation != null)
    		m_Field.setOrientation(Integer.valueOf(orientation));
        // Unlike the attributes above, line-height is stored even when absent, as null.
        m_Field.setLineHeight(a.getValue("line-height"));
        super.initAttributes(a);
    }

    protected void doEnd(String name) {
        // The delegate chosen at the start tag is read here; its object is complete only at its
        // own end tag.
        if (name.equals("format"))
            m_Field.setFormat((Format)m_Delegate.getObject());
        else if (name.equals("control-source"))
            m_Field.setControlSource((ControlSource)m_Delegate.getObject());
        else
            super.doEnd(name);
    }

    protected Field m_Field;
    private String m_Tag;
}
