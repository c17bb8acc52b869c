/*
 * Reads one report element's XML start tag into a RawElement model object during SAX parsing. The
 * caller first hands over the target with setRawElement, which also registers it with the
 * superclass, and getObject later returns that same object. When the start tag named by m_Tag
 * arrives before attributes have been initialized, initAttributes copies each recognized attribute
 * into the model and then lets the superclass read its own attributes; every other start event
 * goes to the superclass.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class RawElementSAX extends RawModelElementSAX {
    /**
     * Target model object filled from attributes; it is the same instance passed to the superclass
     * through setRawModelElement.
     */
    protected RawElement m_RawElement;
    private String m_Tag;

    /**
     * Must be called before parsing starts, because initAttributes writes straight into
     * m_RawElement and the superclass needs the same object for its own attributes.
     */
    protected void setRawElement(RawElement item) {
        m_RawElement = item;
        setRawModelElement(item);
    }

    @Override
    public Object getObject() {
        return m_RawElement;
    }

    /**
     * Only the matching tag, and only while m_AttributesInitialized is false, fills the model; a
     * second matching tag or any nested tag is handed to the superclass instead.
     */
    protected void doStart(String localName, Attributes attrs) {
        if (!m_AttributesInitialized && localName.equals(m_Tag)) {
            initAttributes(attrs);
        }
        else {
            super.doStart(localName, attrs);
        }

    }

    /**
     * Attributes that are absent leave the model's existing value untouched, except name,
     * border-style, border-color and background-color, which are assigned even when getValue
     * returns null.
     */
    protected void initAttributes(Attributes attrs) {
        String value = null;
        value = attrs.getValue("name");
        m_RawElement.setName(value);
        value = attrs.getValue("visible");
        if (value != null) {
        // Only the exact string "Yes" gives TRUE; "No", "yes" or any other present value gives
        // FALSE, matching the "Yes"/"No" text the writer emits.
        m_RawElement.setVisible("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("fill");
        if (value != null) {
        m_RawElement.setFill("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("left");
        if (value != null) {
        // Integer.valueOf throws NumberFormatException for non-numeric text such as "10px", which
        // aborts the parse of this element.
        m_RawElement.setLeft(Integer.valueOf(value));
        }
        value = attrs.getValue("top");
        if (value != null) {
        m_RawElement.setTop(Integer.valueOf(value));
        }
        value = attrs.getValue("width");
        if (value != null) {
        m_RawElement.setWidth(Integer.valueOf(value));
        }
        value = attrs.getValue("height");
        if (value != null) {
        m_RawElement.setHeight(Integer.valueOf(value));
        }
        value = attrs.getValue("border-style");
        m_RawElement.setBorderStyle(value);
        value = attrs.getValue("border-width");
        if (value != null) {
        m_RawElement.setBorderWidth(Integer.valueOf(value));
        }
        value = attrs.getValue("border-color");
        m_RawElement.setBorderColor(value);
        value = attrs.getValue("border-left");
        if (value != null) {
        m_RawElement.setBorderLeft("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("border-right");
        if (value != null) {
        m_RawElement.setBorderRight("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("border-top");
        if (value != null) {
        m_RawElement.setBorderTop("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("border-bottom");
        if (value != null) {
        m_RawElement.setBorderBottom("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("border-radius");
        if (value != null) {
        m_RawElement.setBorderRadius(Integer.valueOf(value));
        }
        value = attrs.getValue("background-color");
        m_RawElement.setBackgroundColor(value);
        value = attrs.getValue("can-grow");
        if (value != null) {
        m_RawElement.setGrowable("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("can-shrink");
        if (value != null) {
        m_RawElement.setShrinkable("Yes".equals(value)?Boolean.TRUE:Boolean.FALSE);
        }
        value = attrs.getValue("padding-left");
        if (value != null) {
        m_RawElement.setPaddingLeft(Integer.valueOf(value));
        }
        value = attrs.getValue("padding-right");
        if (value != null) {
        m_RawElement.setPaddingRight(Integer.valueOf(value));
        }
        value = attrs.getValue("padding-top");
        if (value != null) {
        m_RawElement.setPaddingTop(Integer.valueOf(value));
        }
        value = attrs.getValue("padding-bottom");
        if (value != null) {
        m_RawElement.setPaddingBottom(Integer.valueOf(value));
        }
        // Runs last, so the superclass reads its inherited attributes after this class has set its
        // own.
        super.initAttributes(attrs);
    }

    protected void doEnd(String tag) {
        super.doEnd(tag);
    }

}
