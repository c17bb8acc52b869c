/*
 * Holds a category-3d chart type: three ControlSource references for x, y and z, a Category3dUi,
 * and two retain-order flags. loaded and dispose forward to each non-null child, and dispose also
 * drops the references. shallowCopy copies only the two flags on top of the superclass copy.
 * deepCopy builds a new instance and deep-copies each non-null child through copyInto.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

public class Category3dType extends ChartType implements IBean, ICategory3dType {
    /**
     * Reports no property as hidden, whatever name is passed.
     */
    public static boolean isHidden(String property) {
        return false;
    }

    protected ControlSource m_XSource;
    protected ControlSource m_YSource;
    protected ControlSource m_ZSource;
    protected Category3dUi m_Category3dUi;
    protected boolean m_RetainXOrder;
    protected boolean m_RetainZOrder;

    public Category3dType() {
    }

    public String getTagName() {
        return "category-3d";
    }

    /**
     * Superclass state is marked loaded first; a null child is skipped rather than failing.
     */
    public void loaded() {
        super.loaded();
        if (m_XSource != null) {
            m_XSource.loaded();
        }
        if (m_YSource != null) {
            m_YSource.loaded();
        }
        if (m_ZSource != null) {
            m_ZSource.loaded();
        }
        if (m_Category3dUi != null) {
            m_Category3dUi.loaded();
        }
    }

    /**
     * Each child is disposed before its reference is cleared, so a second dispose finds only nulls
     * and does nothing.
     */
    public void dispose() {
        if (m_XSource != null) {
            if (m_XSource != null) {
                m_XSource.dispose();
            }
            m_XSource = null;
        }
        if (m_YSource != null) {
            if (m_YSource != null) {
                m_YSource.dispose();
            }
            m_YSource = null;
        }
        if (m_ZSource != null) {
            if (m_ZSource != null) {
                m_ZSource.dispose();
            }
            m_ZSource = null;
        }
        if (m_Category3dUi != null) {
            if (m_Category3dUi != null) {
                m_Category3dUi.dispose();
            }
            m_Category3dUi = null;
        }
    }

    public void copyAttrs(Element element) {
        // Flags are written as "Yes"/"No", ahead of the superclass attributes.
        element.setAttribute("retain-x-order", m_RetainXOrder ? "Yes" : "No");
        element.setAttribute("retain-z-order", m_RetainZOrder ? "Yes" : "No");
        super.copyAttrs(element);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        // The sources and UI are not copied here, so the clone holds whatever the superclass copy
        // produced for those fields.
        Category3dType thyClone = (Category3dType) super.shallowCopy();
        thyClone.m_RetainXOrder = m_RetainXOrder;
        thyClone.m_RetainZOrder = m_RetainZOrder;
        return thyClone;
    }

    /**
     * Registers itself with the given chart through setChartType; a null chart throws
     * NullPointerException.
     */
    public Category3dType(Chart m) {
        m.setChartType(this);
    }

    public ControlSource getXSource() {
        return m_XSource;
    }

    public void setXSource(ControlSource XSource) {
        m_XSource = XSource;
    }

    public ControlSource getYSource() {
        return m_YSource;
    }

    public void setYSource(ControlSource YSource) {
        m_YSource = YSource;
    }

    public ControlSource getZSource() {
        return m_ZSource;
    }

    public void setZSource(ControlSource ZSource) {
        m_ZSource = ZSource;
    }

    public Category3dUi getCategory3dUi() {
        return m_Category3dUi;
    }

    public void setCategory3dUi(Category3dUi _category3dui) {
        m_Category3dUi = _category3dui;
    }

    public boolean isRetainXOrder() {
        return m_RetainXOrder;
    }

    public void setRetainXOrder(boolean RetainXOrder) {
        m_RetainXOrder = RetainXOrder;
    }

    public boolean isRetainZOrder() {
        return m_RetainZOrder;
    }

    public void setRetainZOrder(boolean RetainZOrder) {
        m_RetainZOrder = RetainZOrder;
    }

    public Category3dType deepCopy() {
        // Starts from a fresh instance, so a child that is null here stays null in the clone.
        Category3dType thyClone = new Category3dType();
        copyInto(thyClone);
        return thyClone;
    }

    protected void copyInto(Category3dType thyClone) {
        // Superclass state is copied first; each non-null child then gets its own deepCopy result
        // instead of the same reference.
        super.copyInto(thyClone);
        thyClone.m_RetainXOrder = m_RetainXOrder;
        thyClone.m_RetainZOrder = m_RetainZOrder;
        if (m_XSource != null) {
            thyClone.m_XSource = m_XSource.deepCopy();
        }
        if (m_YSource != null) {
            thyClone.m_YSource = m_YSource.deepCopy();
        }
        if (m_ZSource != null) {
            thyClone.m_ZSource = m_ZSource.deepCopy();
        }
        if (m_Category3dUi != null) {
            thyClone.m_Category3dUi = m_Category3dUi.deepCopy();
        }
    }
}
