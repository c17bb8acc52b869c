/*
 * Parses a category-3d element into a Category3dType. Its own start tag supplies the
 * retain-x-order and retain-z-order flags. The x-source, y-source, z-source and category-3d-ui
 * children are parsed by delegates created at their start tag, and each delegate's result is read
 * back at the child's end tag. Unrecognized tags go to ChartTypeSAX at both start and end, and
 * ChartTypeSAX also gets the attribute set after the flags.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

public class Category3dTypeSAX extends ChartTypeSAX {

    private String m_Tag;
    protected Category3dType m_Category3dType;

    public Category3dTypeSAX() {
        this("category-3d");

    }

    /**
     * Passing another tag lets the same parser read the type under a different element name.
     */
    public Category3dTypeSAX(String tag) {
        m_Tag = tag;
        setCategory3dType(new Category3dType());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setCategory3dType(Category3dType Category3dType) {
        m_Category3dType = Category3dType;
        // The base parser gets the same instance, so chart-type fields it handles end up on this
        // object.
        super.setChartType(m_Category3dType);
    }

    public Object getObject() {
        return m_Category3dType;
    }

    protected void doStart(String tag, Attributes attributes) {
        // Attributes are read once, from the first start of m_Tag; after that even a repeated
        // m_Tag goes to delegate selection.
        if (m_AttributesInitialized || !tag.equals(m_Tag)) {
            if (tag.equals("x-source")) {
                // All three sources use ControlSourceSAX, differing only in the tag each delegate
                // is given.
                m_Delegate = new ControlSourceSAX("x-source");

            } else if (tag.equals("y-source")) {
                m_Delegate = new ControlSourceSAX("y-source");

            } else if (tag.equals("z-source")) {
                m_Delegate = new ControlSourceSAX("z-source");

            } else if (tag.equals("category-3d-ui")) {
                m_Delegate = new Category3dUiSAX("category-3d-ui");

            } else {
                super.doStart(tag, attributes);
            }

        } else {
            initAttributes(attributes);
        }
    }

    protected void initAttributes(Attributes attributes) {
        String value;

        value = attributes.getValue("retain-x-order");
        if (value != null) {
            // Exact "Yes" sets true and any other value sets false; a missing attribute leaves the
            // flag false, as set at construction.
            m_Category3dType.setRetainXOrder("Yes".equals(value) ? true : false);
        }

        value = attributes.getValue("retain-z-order");
        if (value != null) {
            m_Category3dType.setRetainZOrder("Yes".equals(value) ? true : false);
        }

        super.initAttributes(attributes);
    }

    protected void doEnd(String tag) {
        if (tag.equals("x-source")) {
            // Assumes m_Delegate is still the ControlSourceSAX created for this tag in doStart.
            m_Category3dType.setXSource((ControlSource) m_Delegate.getObject());

        } else if (tag.equals("y-source")) {
            m_Category3dType.setYSource((ControlSource) m_Delegate.getObject());

        } else if (tag.equals("z-source")) {
            m_Category3dType.setZSource((ControlSource) m_Delegate.getObject());

        } else if (tag.equals("category-3d-ui")) {
            m_Category3dType.setCategory3dUi((Category3dUi) m_Delegate.getObject());

        } else {
            super.doEnd(tag);
        }
    }
}
