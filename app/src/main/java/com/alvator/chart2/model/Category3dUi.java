/*
 * Holds the presentation of a 3D category chart: one Axis per dimension plus three camera values.
 * loaded and dispose cascade to the non-null axes, with dispose also clearing them. init creates
 * three fresh axes. shallowCopy copies only the camera values over the superclass copy, while
 * deepCopy builds a new instance and deep-copies each non-null axis through copyInto.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Category3dUi extends AbstractUi implements IBean {
    public static boolean isHidden(String property) {
        return false;
    }

    protected Axis m_XAxis;
    protected Axis m_YAxis;
    protected Axis m_ZAxis;
    /**
     * Camera X and Y start at Math.PI / 6, about 0.5236, and Z at 0; a parsed document overrides
     * only the attributes it contains.
     */
    protected double m_CameraX = Math.PI / 6;
    protected double m_CameraY = Math.PI / 6;
    protected double m_CameraZ = 0;

    public Category3dUi() {
    }

    public String getTagName() {
        return "category-3d-ui";
    }

    /**
     * Superclass state is marked loaded first; null axes are skipped.
     */
    public void loaded() {
        super.loaded();
        if (m_XAxis != null) {
            m_XAxis.loaded();
        }
        if (m_YAxis != null) {
            m_YAxis.loaded();
        }
        if (m_ZAxis != null) {
            m_ZAxis.loaded();
        }
    }

    /**
     * Each axis is disposed and then nulled, so repeated calls do nothing.
     */
    public void dispose() {
        if (m_XAxis != null) {
            if (m_XAxis != null) {
                m_XAxis.dispose();
            }
            m_XAxis = null;
        }
        if (m_YAxis != null) {
            if (m_YAxis != null) {
                m_YAxis.dispose();
            }
            m_YAxis = null;
        }
        if (m_ZAxis != null) {
            if (m_ZAxis != null) {
                m_ZAxis.dispose();
            }
            m_ZAxis = null;
        }
    }

    /**
     * Adds camera-x/y/z under the names the SAXOut writer uses.
     */
    public void copyAttrs(Element element) {
        element.setAttribute("camera-x", Double.toString(m_CameraX));
        element.setAttribute("camera-y", Double.toString(m_CameraY));
        element.setAttribute("camera-z", Double.toString(m_CameraZ));
        super.copyAttrs(element);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        // Axes are not copied here, only the camera values.
        Category3dUi thyClone = (Category3dUi) super.shallowCopy();
        thyClone.m_CameraX = m_CameraX;
        thyClone.m_CameraY = m_CameraY;
        thyClone.m_CameraZ = m_CameraZ;
        return thyClone;
    }

    /**
     * Assigns new Axis objects unconditionally, replacing any axes already set; the plain
     * constructor leaves all three null until this runs or a parser sets them.
     */
    public void init() {
        super.init();
        m_XAxis = new Axis();
        m_YAxis = new Axis();
        m_ZAxis = new Axis();
    }

    public Axis getXAxis() {
        return m_XAxis;
    }

    public void setXAxis(Axis XAxis) {
        m_XAxis = XAxis;
    }

    public Axis getYAxis() {
        return m_YAxis;
    }

    public void setYAxis(Axis YAxis) {
        m_YAxis = YAxis;
    }

    public Axis getZAxis() {
        return m_ZAxis;
    }

    public void setZAxis(Axis ZAxis) {
        m_ZAxis = ZAxis;
    }

    public double getCameraX() {
        return m_CameraX;
    }

    public void setCameraX(double CameraX) {
        m_CameraX = CameraX;
    }

    public double getCameraY() {
        return m_CameraY;
    }

    public void setCameraY(double CameraY) {
        m_CameraY = CameraY;
    }

    public double getCameraZ() {
        return m_CameraZ;
    }

    public void setCameraZ(double CameraZ) {
        m_CameraZ = CameraZ;
    }

    public Category3dUi deepCopy() {
        // init is not called, so the fresh instance's axes are null and an axis that is null here
        // stays null in the clone.
        Category3dUi thyClone = new Category3dUi();
        copyInto(thyClone);
        return thyClone;
    }

    protected void copyInto(Category3dUi thyClone) {
        // Camera values are plain doubles and copy by value; each non-null axis gets its own
        // deepCopy result.
        super.copyInto(thyClone);
        thyClone.m_CameraX = m_CameraX;
        thyClone.m_CameraY = m_CameraY;
        thyClone.m_CameraZ = m_CameraZ;
        if (m_XAxis != null) {
            thyClone.m_XAxis = m_XAxis.deepCopy();
        }
        if (m_YAxis != null) {
            thyClone.m_YAxis = m_YAxis.deepCopy();
        }
        if (m_ZAxis != null) {
            thyClone.m_ZAxis = m_ZAxis.deepCopy();
        }
    }
}
