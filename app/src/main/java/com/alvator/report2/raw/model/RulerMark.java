package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Class to model a mark element in a ruler.  <BR>
 *
 *\startmodel
 *
 *\model{name: RulerMark implements IBean, Comparable}
 *\model{desc: Model object for an mark element.} \endmodel
 *<BR>
 */
public class RulerMark implements IBean, Comparable<Object> {
    
    // instance fields
    protected boolean m_IsLoaded;

    // private class fields
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RulerMark.class);

    // methods
    /**
     * Log error.
     *
     * @param msg the msg
     */
    protected static void logError(String msg) { m_Log.error(msg); }

    /**
     * Log error.
     *
     * @param msg the msg
     * @param e the e
     */
    protected static void logError(String msg, Throwable e) { m_Log.error(msg, e); }

    /**
     * Log info.
     *
     * @param msg the msg
     */
    protected static void logInfo(String msg) { m_Log.info(msg); }

    /**
     * Method to test if an attribute is intended to be hidden.
     * @param attrName the name of the attribute.
     * @return true if hidden, else false.
     */
    public static boolean isHidden(String attrName) {
        return false;
    }

    /** Create a new RulerMark object. */
    public RulerMark() { }

    public String getTagName() { return "mark"; }

    public void loaded() {
        m_IsLoaded = true;
    }

    public void dispose() { }

    /**
     * Method to copy all the attributes into the XML element.
     * @param elem the XML element to copy the attributes into.
     */
    public void copyAttrs(Element elem) {
        // The value is written as a plain integer; any pt suffix accepted by the parser is already
        // converted by then.
        elem.setAttribute("value", Integer.toString(m_Value));
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        RulerMark obj = (RulerMark)getClass().newInstance();
        obj.m_Value = m_Value;
        return obj;
    }

    /**
     * Create a new RulerMark object.
     *
     * @param position the position
     */
    public RulerMark(int position) { m_Value = position; }

    // instance methods
    public int compareTo (Object obj) {
        // Marks are ordered by value alone. Any other type compares as smaller-than-this, which is
        // not symmetric with how that type would compare, so mixed collections should not be
        // sorted.
        if (obj instanceof RulerMark) {
            int val = ((RulerMark)obj).m_Value;
            if (m_Value < val) return -1;
            if (m_Value > val) return 1;
            return 0;
        } else {
            return -1;
        }
    }

    /** Method to return the value. */
    public int getValue() { return m_Value; }

    /**
     * Method to set the value.
     * @param value the mark's value.
     */
    public void setValue(int value) { m_Value = value; }

    /**
     * Method to return a deep copy of this object.
     * @return a deep copy of this object.
     */
    public RulerMark deepCopy() {
        RulerMark obj = new RulerMark();
        copyInto(obj);
        return obj;
    }

    /**
     * Method to copy into an existing object.
     * @param obj the object to copy into.
     */
    protected void copyInto(RulerMark obj) {
        obj.m_Value = m_Value;
    }

    // instance fields
    protected int m_Value;
}
