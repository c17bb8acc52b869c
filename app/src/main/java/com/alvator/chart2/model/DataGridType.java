/*
 * Models a data-grid chart type: a key source, a list of value sources, a UI settings block, any
 * number of interval markers, and two Yes/No flags, inverted and retain-key-order. It extends
 * ChartType, so each lifecycle and copy method runs the inherited step and then handles these
 * parts. loaded and dispose pass to each non-null child; deepCopy rebuilds every child through its
 * own deepCopy, while shallowCopy carries over only the two flags.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DataGridType extends ChartType implements IBean, ICategoryType{
    public static boolean isHidden(String propertyName) {
        return false;
    }
    public DataGridType() {}
    public String getTagName() { return "data-grid"; }
    /**
     * Marks the base type loaded first, then the key source, the value sources, the UI block and
     * each interval marker, in that order; null single children are skipped.
     */
    public void loaded() {
        super.loaded();
        if (m_KeySource != null) {
            m_KeySource.loaded();
        }
        if (m_ValueSource != null) {
            m_ValueSource.loaded();
        }
        if (m_DataGridUi != null) {
            m_DataGridUi.loaded();
        }
        for (IBean bean : m_IntervalMarker) {
            bean.loaded();
        }
    }
    /**
     * Disposes each non-null child and then clears its field, leaving the object with no
     * references to its parts.
     */
    public void dispose() {
        if (m_KeySource != null) {
            if (m_KeySource != null) {
                m_KeySource.dispose();
            }
            m_KeySource= null;
        }
        if (m_ValueSource != null) {
            if (m_ValueSource != null) {
                m_ValueSource.dispose();
            }
            m_ValueSource= null;
        }
        if (m_DataGridUi != null) {
            if (m_DataGridUi != null) {
                m_DataGridUi.dispose();
            }
            m_DataGridUi= null;
        }
        if (m_IntervalMarker != null) {
            for (IBean bean : m_IntervalMarker) {
                bean.dispose();
            }
        }
        m_IntervalMarker= null;
    }
    /**
     * Writes the flags as Yes or No, so inverted true gives inverted="Yes", then lets the base
     * type add its own attributes.
     */
    public void copyAttrs(Element elem) {

        elem.setAttribute("inverted", m_Inverted ? "Yes" : "No");
        elem.setAttribute("retain-key-order", m_RetainKeyOrder ? "Yes" : "No");
        super.copyAttrs(elem);
    }

    /**
     * The base creates the copy; this method sets only the two flags and leaves the key source,
     * value sources, UI block and markers as the base copy produced them.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        DataGridType sc= (DataGridType) super.shallowCopy();

        sc.m_Inverted= m_Inverted;
        sc.m_RetainKeyOrder= m_RetainKeyOrder;

        return sc;
    }

    /**
     * Registers the new type with the given chart, which must not be null; the no-argument
     * constructor leaves any chart untouched.
     */
    public DataGridType(Chart chart) {
        chart.setChartType(this);
    }

    /**
     * Element: Key Source
     */
    public ControlSource getKeySource() {
        return m_KeySource;
    }

    /**
     * Element: Key Source
     */
    public void setKeySource(ControlSource keySource) {
        this.m_KeySource= keySource;
    }
    /**
     * Set by the parser from a key-source element and may stay null, which the lifecycle and copy
     * methods check for.
     */
    protected ControlSource m_KeySource;

    /**
     * Element: Value Sources
     */
    public ControlSourceList getValueSource() {
        return m_ValueSource;
    }
    /**
     * Element: Value Sources
     */
    public void setValueSource(ControlSourceList valueSource) {
        this.m_ValueSource= valueSource;
    }
    protected ControlSourceList m_ValueSource;

    /**
     * Element: Data Grid UI
     */
    public DataGridUi getDataGridUi() {
        return m_DataGridUi;
    }
    /**
     * Element: Data Grid UI
     */
    public void setDataGridUi(DataGridUi dataGridUi) {
        this.m_DataGridUi= dataGridUi;
    }
    protected DataGridUi m_DataGridUi;
    public void addIntervalMarker(IntervalMarker intervalMarker) {
        m_IntervalMarker.add(intervalMarker);
    }
    public void addIntervalMarker(int index, IntervalMarker intervalMarker) {
        m_IntervalMarker.add(index, intervalMarker);
    }
    public void addAllIntervalMarkers(Collection<IntervalMarker> intervalMarkers) {
        m_IntervalMarker.addAll(intervalMarkers);
    }
    public int indexOfIntervalMarker(IntervalMarker intervalMarker) {
        return m_IntervalMarker.indexOf(intervalMarker);
    }
    public void removeIntervalMarker(IntervalMarker intervalMarker) {
        m_IntervalMarker.remove(intervalMarker);
    }
    public void removeAllIntervalMarkers(
        @SuppressWarnings("rawtypes") Collection intervalMarkers) {
        m_IntervalMarker.removeAll(intervalMarkers);
    }
    @SuppressWarnings("unused")
    public void removeAllIntervalMarkers() {
        m_IntervalMarker.clear();
    }
    public IntervalMarker getIntervalMarker(int index) {
        return m_IntervalMarker.get(index);
    }
    public int getIntervalMarkerCount() {
        return m_IntervalMarker.size();
    }
    public Iterator<IntervalMarker> getIntervalMarkerIterator() {
        return m_IntervalMarker.iterator();
    }
    /**
     * Returns the live marker list, not a copy.
     */
    public List<IntervalMarker> getIntervalMarkerList() {
        return m_IntervalMarker;
    }

    public void setIntervalMarkerList(List<IntervalMarker> im) {
        this.m_IntervalMarker = im;
    }
    /**
     * Markers keep insertion order, and the parser fills them in document order.
     */
    protected List<IntervalMarker> m_IntervalMarker= new ArrayList<IntervalMarker> ();

    /**
     * Attribute: inverted (Yes/No)
     */
    public boolean isInverted() {
        return m_Inverted;
    }
    public void setInverted(boolean inverted) {
        this.m_Inverted= inverted;
    }
    protected boolean m_Inverted;

    /**
     * Attribute: retain-key-order (Yes/No) The retain-key-order attribute
     * causes the data grid to maintain the input key ordering
     */
    public boolean isRetainKeyOrder() {
        return m_RetainKeyOrder;
    }
    public void setRetainKeyOrder(boolean retainKeyOrder) {
        this.m_RetainKeyOrder= retainKeyOrder;
    }
    protected boolean m_RetainKeyOrder;

    /**
     * Always builds a plain DataGridType and fills it through copyInto, so a subclass needs its
     * own override to keep its type.
     */
    public DataGridType deepCopy() {
        DataGridType target= new DataGridType();
        copyInto(target);
        return target;
    }

    protected void copyInto(DataGridType target) {

        super.copyInto(target);

        target.m_Inverted= m_Inverted;
        target.m_RetainKeyOrder= m_RetainKeyOrder;

        // Null children are left null on the new target rather than copied.
        if (m_KeySource != null) {
            target.m_KeySource= m_KeySource.deepCopy();
        }

        if (m_ValueSource != null) {
            target.m_ValueSource= m_ValueSource.deepCopy();
        }

        if (m_DataGridUi != null) {
            target.m_DataGridUi= m_DataGridUi.deepCopy();
        }

        // A new list keeps the copy from sharing the marker list, and each marker is deep-copied
        // in order.
        target.m_IntervalMarker= new ArrayList();
        for (IntervalMarker entry : m_IntervalMarker) {
            target.addIntervalMarker(entry.deepCopy());
        }
    }
}
