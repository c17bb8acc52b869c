/*
 * Holds an ordered, mutable list of ControlSource entries as a bean for the SAX read and write
 * framework, with a tag name set from outside. Lifecycle calls fan out: loaded and dispose pass to
 * every entry, and dispose then drops the list. deepCopy builds a new list with each entry
 * deep-copied, while shallowCopy only creates an empty instance of the runtime class.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ControlSourceList implements IBean {
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ControlSourceList.class);
    protected static void logError(String s) {
        m_Log.error(s);
    }
    protected static void logError(String s, Throwable e) {
        m_Log.error(s, e);
    }
    protected static void logInfo(String s) {
        m_Log.info(s);
    }

    /**
     * Returns false for every property name, so no property is reported as hidden.
     */
    public static boolean isHidden(String propertyName) {
        return false;
    }

    public String getTagName() { return m_TagName; }
    public void setTagName(String tagName) { m_TagName= tagName; }
    /**
     * Marks this list loaded first, then tells each entry, in list order, that loading is done.
     */
    public void loaded() {
        m_IsLoaded= true;
        for (IBean bean : m_ControlSource) {
            bean.loaded();
        }
    }
    /**
     * Disposes each entry, then drops the list itself; the null check lets a second call pass
     * without touching any entries.
     */
    public void dispose() {
        if (m_ControlSource != null) {
            for (IBean bean : m_ControlSource) {
                bean.dispose();
            }
        }
        m_ControlSource= null;
    }
    public void copyAttrs(Element elem) {
    }

    /**
     * Creates an empty instance of the runtime class by reflection, so a subclass gets its own
     * type; no entries are copied, and the class needs an accessible no-argument constructor.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return ((ControlSourceList) getClass().newInstance());
    }

    private String m_TagName;
    protected boolean m_IsLoaded;

    public ControlSourceList() {}
    public void addControlSource(ControlSource controlSource) {
        m_ControlSource.add(controlSource);
    }
    public void addControlSource(int index, ControlSource controlSource) {
        m_ControlSource.add(index, controlSource);
    }
    public void addAllControlSources(Collection<ControlSource> controlSources) {
        m_ControlSource.addAll(controlSources);
    }
    public int indexOfControlSource(ControlSource controlSource) {
        return m_ControlSource.indexOf(controlSource);
    }
    public void removeControlSource(ControlSource controlSource) {
        m_ControlSource.remove(controlSource);
    }
    public void removeAllControlSources(@SuppressWarnings("rawtypes") Collection controlSources) {
        m_ControlSource.removeAll(controlSources);
    }
    public void removeAllControlSources() {
        m_ControlSource.clear();
    }
    @SuppressWarnings("WeakerAccess")
    public ControlSource getControlSource(int index) {
        return m_ControlSource.get(index);
    }
    @SuppressWarnings("unused")
    public int getControlSourceCount() {
        return m_ControlSource.size();
    }
    public Iterator<ControlSource> getControlSourceIterator() {
        return m_ControlSource.iterator();
    }
    /**
     * Returns the live list, not a copy, so changes made through it change this object.
     */
    public List<ControlSource> getControlSourceList() {
        return m_ControlSource;
    }

    public void setControlSourceList(List<ControlSource> cs) {
        this.m_ControlSource = cs;
    }
    protected List<ControlSource> m_ControlSource= new ArrayList<ControlSource> ();

    public ControlSourceList deepCopy() {
        ControlSourceList target= new ControlSourceList();
        copyInto(target);
        return target;
    }

    protected void copyInto(ControlSourceList target) {

        // A fresh list keeps the copy from sharing storage with the source, and each entry is
        // deep-copied, so editing the copy's entries leaves the original untouched.
        target.m_ControlSource= new ArrayList();
        for (ControlSource entry : m_ControlSource) {
            target.addControlSource(entry.deepCopy());
        }

    }
}
