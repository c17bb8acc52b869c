/*
 * Builds a BubbleUi from SAX events. The element named by m_Tag supplies the diameter and gridline
 * attributes. Its x-axis, y-axis, value and axis-scale children are each handed to a fresh
 * delegate parser, and that parser's result is stored on the BubbleUi when the child ends. Tags it
 * does not recognize, at start or at end, fall through to AbstractUiSAX, which also gets the
 * attribute set after the bubble-specific attributes are read.
 */
package com.alvator.chart2.model;

import com.alvator.sax.delegates.BaseStringSAX;

import org.xml.sax.Attributes;

public class BubbleUiSAX extends AbstractUiSAX {

    private String m_Tag;
    protected BubbleUi m_BubbleUi;

    /**
     * Defaults to "bubble-ui", the same name BubbleUiSAXOut.getTagName returns.
     */
    public BubbleUiSAX() {
        this("bubble-ui");

    }

    public BubbleUiSAX(String tag) {
        m_Tag = tag;
        setBubbleUi(new BubbleUi());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setBubbleUi(BubbleUi BubbleUi) {
        m_BubbleUi = BubbleUi;
        // The base parser gets this same instance, so shared AbstractUi attributes and children
        // end up on this object.
        super.setAbstractUi(m_BubbleUi);
    }

    public Object getObject() {
        return m_BubbleUi;
    }

    protected void doStart(String tag, Attributes attributes) {
        // Attributes are read only from the element's own start tag seen before
        // m_AttributesInitialized is set; every other start, including a nested element reusing
        // m_Tag, picks a delegate.
        if (m_AttributesInitialized || !tag.equals(m_Tag)) {
            if (tag.equals("x-axis")) {
                m_Delegate = new AxisSAX("x-axis");

            } else if (tag.equals("y-axis")) {
                m_Delegate = new AxisSAX("y-axis");

            } else if (tag.equals("value")) {
                m_Delegate = new ValueSAX("value");

            } else if (tag.equals("axis-scale")) {
                m_Delegate = new BaseStringSAX();

            } else {
                super.doStart(tag, attributes);
            }

        } else {
            initAttributes(attributes);
        }
    }

    protected void initAttributes(Attributes attributes) {
        String value;

        value = attributes.getValue("diameter-ratio");
        if (value != null) {
            // Malformed text makes Double.parseDouble throw NumberFormatException; an absent
            // attribute leaves the current value.
            m_BubbleUi.setDiameterRatio(Double.parseDouble(value));
        }

        value = attributes.getValue("domain-gridlines-visible");
        if (value != null) {
            // Only the exact string "Yes" gives true, so "yes" or "true" both give false.
            m_BubbleUi.setDomainGridlinesVisible("Yes".equals(value) ? true : false);
        }

        value = attributes.getValue("range-gridlines-visible");
        if (value != null) {
            m_BubbleUi.setRangeGridlinesVisible("Yes".equals(value) ? true : false);
        }

        super.initAttributes(attributes);
    }

    protected void doEnd(String tag) {
        if (tag.equals("x-axis")) {
            // The cast relies on doStart having set m_Delegate to an AxisSAX for this same tag.
            m_BubbleUi.setXAxis((Axis) m_Delegate.getObject());

        } else if (tag.equals("y-axis")) {
            m_BubbleUi.setYAxis((Axis) m_Delegate.getObject());

        } else if (tag.equals("value")) {
            m_BubbleUi.setValue((Value) m_Delegate.getObject());

        } else if (tag.equals("axis-scale")) {
            m_BubbleUi.setAxisScale((String) m_Delegate.getObject());

        } else {
            super.doEnd(tag);
        }
    }
}
