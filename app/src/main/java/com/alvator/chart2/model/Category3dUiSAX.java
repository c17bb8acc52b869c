/*
 * Reads a category-3d-ui element into a Category3dUi. The element's first start tag supplies
 * camera-x, camera-y and camera-z. Each x-axis, y-axis and z-axis child is parsed by an AxisSAX
 * delegate, and its result is stored when that child ends. Anything else is passed to
 * AbstractUiSAX.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class Category3dUiSAX extends AbstractUiSAX {

    private String m_Tag;
    protected Category3dUi m_Category3dUi;

    public Category3dUiSAX() {
        this("category-3d-ui");

    }

    public Category3dUiSAX(String tag) {
        m_Tag = tag;
        setCategory3dUi(new Category3dUi());
    }

    public String getTag() {
        return m_Tag;
    }

    protected void setCategory3dUi(Category3dUi Category3dUi) {
        m_Category3dUi = Category3dUi;
        super.setAbstractUi(m_Category3dUi);
    }

    public Object getObject() {
        return m_Category3dUi;
    }

    protected void doStart(String tag, Attributes attributes) {
        // The element's own first start reads attributes; every other start tag chooses a
        // delegate.
        if (m_AttributesInitialized || !tag.equals(m_Tag)) {
            if (tag.equals("x-axis")) {
                m_Delegate = new AxisSAX("x-axis");

            } else if (tag.equals("y-axis")) {
                m_Delegate = new AxisSAX("y-axis");

            } else if (tag.equals("z-axis")) {
                m_Delegate = new AxisSAX("z-axis");

            } else {
                super.doStart(tag, attributes);
            }

        } else {
            initAttributes(attributes);
        }
    }

    protected void initAttributes(Attributes attributes) {
        String value;

        value = attributes.getValue("camera-x");
        if (value != null) {
            // Double.parseDouble accepts what Double.toString writes, e.g. "0.5" gives 0.5; bad
            // text throws NumberFormatException, and an absent attribute keeps the default.
            m_Category3dUi.setCameraX(Double.parseDouble(value));
        }

        value = attributes.getValue("camera-y");
        if (value != null) {
            m_Category3dUi.setCameraY(Double.parseDouble(value));
        }

        value = attributes.getValue("camera-z");
        if (value != null) {
            m_Category3dUi.setCameraZ(Double.parseDouble(value));
        }

        // Superclass attributes are read after the camera values.
        super.initAttributes(attributes);
    }

    protected void doEnd(String tag) {
        if (tag.equals("x-axis")) {
            // The cast depends on doStart having made an AxisSAX for this same tag.
            m_Category3dUi.setXAxis((Axis) m_Delegate.getObject());

        } else if (tag.equals("y-axis")) {
            m_Category3dUi.setYAxis((Axis) m_Delegate.getObject());

        } else if (tag.equals("z-axis")) {
            m_Category3dUi.setZAxis((Axis) m_Delegate.getObject());

        } else {
            super.doEnd(tag);
        }
    }
}
