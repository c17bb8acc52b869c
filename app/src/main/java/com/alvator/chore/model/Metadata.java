/*
 * Holds a version number and an optional location for a "metadata" element, and copies them onto
 * an element or into another instance. MetadataSAX fills it through the setters and MetadataSAXOut
 * reads it through the getters. The version defaults to 0 and is always carried, while a null
 * location is skipped when attributes are written.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Metadata implements IBean {
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Metadata.class);
    protected boolean m_IsLoaded;

    protected static void logError(String arg) { m_Log.error(arg); }
    protected static void logError(String arg, Throwable e) { m_Log.error(arg, e); }
    protected static void logInfo(String arg) { m_Log.info(arg); }

    public static boolean isHidden(String name) { return false; }

    public java.lang.String getTagName() {
        return "metadata";
    }

    public void loaded() {
        m_IsLoaded = true;
    }

    public void dispose() {
    }

    /**
     * Version is written every time, so an unset version appears as "0". Location is written only
     * when non-null, the same way MetadataSAXOut builds its attributes.
     */
    public void copyAttrs(Element element) {

        element.setAttribute("version", Integer.toString(m_Version));

        if (null != m_Location)
            element.setAttribute("location", m_Location);

    }

    /**
     * Class.newInstance builds the runtime class, so a subclass needs an accessible no-argument
     * constructor or one of the declared exceptions is thrown.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException  {
        Metadata clone = (Metadata)getClass().newInstance();

        clone.m_Version = m_Version;
        clone.m_Location = m_Location;

        return clone;
    }

    protected int m_Version;
    protected String m_Location;

    public int getVersion() {
        return m_Version;
    }

    public void setVersion(int version) {
        m_Version = version;
    }

    public String getLocation() {
        return m_Location;
    }

    public void setLocation(String location) {
        m_Location = location;
    }

    public Metadata deepCopy() {
        Metadata clone = new Metadata();
        copyInto(clone);
        return clone;
    }

    protected void copyInto(Metadata clone) {

        clone.m_Version = m_Version;
        clone.m_Location = m_Location;

    }

}
