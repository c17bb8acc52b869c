/*
 * Adds a thread-count setting to CompositeTask for a "parallel" element, kept as an uninterpreted
 * string that may be null. Copying and attribute export carry it alongside the inherited fields.
 * The attribute is written only when it is set.
 */
package com.alvator.chore.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Parallel extends CompositeTask implements IBean {

    public static boolean isHidden(String name) { return false; }

    public java.lang.String getTagName() {
        return "parallel";
    }

    public void loaded() {
        super.loaded();
    }

    public void dispose() {
    }

    public void copyAttrs(Element element) {

        if (null != m_ThreadCount)
            element.setAttribute("thread-count", m_ThreadCount);

        super.copyAttrs(element);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException  {
        Parallel clone = (Parallel)super.shallowCopy();

        clone.m_ThreadCount = m_ThreadCount;

        return clone;
    }

    /**
     * Stored as text rather than a number, so any value from the XML, including a non-numeric one,
     * round-trips unchanged. Null means the attribute was absent.
     */
    protected String m_ThreadCount;

    public String getTypeName() {
        return "Parallel";
    }

    public String getThreadCount() {
        return m_ThreadCount;
    }

    public void setThreadCount(String threadCount) {
        m_ThreadCount = threadCount;
    }

    public Parallel deepCopy() {
        Parallel clone = new Parallel();
        copyInto(clone);
        return clone;
    }

    protected void copyInto(Parallel clone) {
        super.copyInto(clone);

        clone.m_ThreadCount = m_ThreadCount;

    }

}
