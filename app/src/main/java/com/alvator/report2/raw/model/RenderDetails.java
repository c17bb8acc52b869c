package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to model a render details element. <BR>
 * 
 * \startmodel
 * 
 * \model{name: RenderDetails implements IBean} \model{desc: Model object for an
 * render-details element.} <BR>
 * 
 */
public class RenderDetails implements IBean {

    // instance fields
    protected boolean m_IsLoaded;

    // private class fields
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RenderDetails.class);

    // methods
    /**
     * Log error.
     * 
     * @param msg
     *            the msg
     */
    protected static void logError(String msg) {
        m_Log.error(msg);
    }

    /**
     * Log error.
     * 
     * @param msg
     *            the msg
     * @param e
     *            the e
     */
    protected static void logError(String msg, Throwable e) {
        m_Log.error(msg, e);
    }

    /**
     * Log info.
     * 
     * @param msg
     *            the msg
     */
    protected static void logInfo(String msg) {
        m_Log.info(msg);
    }

    // class methods
    /**
     * Method to test if an attribute is intended to be hidden.
     * 
     * @param attrName
     *            the name of the attribute.
     * @return true if hidden, else false.
     */
    public static boolean isHidden(String attrName) {
        return false;
    }

    // constructor methods
    /** Create a new RenderDetails object. */
    public RenderDetails() {
    }

    @Override
    public String getTagName() {
        return "render-details";
    }

    @Override
    public void loaded() {
        m_IsLoaded = true;
        // Throws NullPointerException after dispose, because dispose sets the map to null.
        for (IBean obj : m_Parameter.values())
            obj.loaded();
    }

    @Override
    public void dispose() {
        // The null check lets dispose run twice without failing.
        if (m_Parameter != null) {
            for (IBean obj : m_Parameter.values())
                obj.dispose();
        }

        // After this, the parameter accessors, toString and loaded all throw NullPointerException
        // until setParameterMap supplies a new map.
        m_Parameter = null;
    }

    /**
     * Method to copy all the attributes into the XML element.
     * 
     * @param elem
     *            the XML element to copy the attributes into.
     */
    public void copyAttrs(Element elem) {
        if (m_MimeType != null)
            elem.setAttribute("mime-type", m_MimeType);
    }

    public Object shallowCopy() throws InstantiationException,
            IllegalAccessException {
        // Needs a public no-argument constructor in any subclass. Only the mime type is copied, so
        // the copy starts with an empty parameter map.
        RenderDetails obj = (RenderDetails) getClass().newInstance();
        obj.m_MimeType = m_MimeType;
        return obj;
    }

    /**
     * Create a new RenderDetails object.
     * 
     * @param mimeType
     *            the mimeType
     */
    public RenderDetails(String mimeType) {
        m_MimeType = mimeType;
    }

    /**
     * Get Parameter value with the key.
     * 
     * @param key
     *            the key
     * @return the parameter value
     */
    public String getParameterValue(String key) {
        Parameter param = getParameter(key);
        if (param != null)
            return param.getValue();

        return null;
    }

    /**
     * Get Parameter value with the key. If no parameter value is found, use the
     * default value.
     * 
     * @param key
     *            the key
     * @param defaultVal
     *            the default value
     * @return the parameter value
     */
    public String getParameterValue(String key, String defaultVal) {
        Parameter param = getParameter(key);
        if (param != null)
            return param.getValue();

        return defaultVal;
    }

    /**
     * Set Parameter value with the key.
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    public void setParameterValue(String key, String value) {
        Parameter param = new Parameter();
        param.setKey(key);
        param.setValue(value);
        // A parameter with the same key is replaced, not added a second time.
        m_Parameter.put(key, param);
    }

    /**
     * Removes the parameter with the given key from this render details.
     * 
     * @param key
     *            the key
     */
    public void removeParameter(String key) {
        Parameter param = getParameter(key);
        if (param != null)
            removeParameter(param);
    }

    /**
     * Checks if is set.
     * 
     * @param value
     *            the value
     * @return the boolean
     */
    public boolean isSet(String value) {
        // Only the exact string "Yes" counts as set; case differs and a missing parameter both
        // give false.
        return "Yes".equals(getParameterValue(value));
    }

    /**
     * The string representation of this object.
     * 
     * @return the string representation of this object.
     */
    public String toString() {
        return m_MimeType + "->" + m_Parameter.toString();
    }

    // instance methods

    /**
     * Method to add a Parameter.
     * 
     * @param param
     *            the Parameter being added.
     * @see Parameter
     */
    public void addParameter(Parameter param) {
        String key = param.getKey();
        // Keys are unique, so adding a parameter whose key is already present drops the earlier
        // one. A null key is allowed by HashMap.
        m_Parameter.put(key, param);
    }

    /**
     * Removes the parameter from the IX.
     * 
     * @param param
     *            the param
     */
    public void removeParameter(Parameter param) {
        String key = param.getKey();
        m_Parameter.remove(key);
    }

    /** Method to retrieve the parameter with the given key. */
    public Parameter getParameter(String key) {
        return m_Parameter.get(key);
    }

    /**
     * Method to create an iterator of parameters.
     * 
     * @return an iterator of the parameters.
     */
    public Iterator<Parameter> getParameterIterator() {
        return m_Parameter.values().iterator();
    }

    /**
     * Method to retrieve the count of parameters.
     * 
     * @return the count of parameters.
     */
    public int getParameterCount() {
        return m_Parameter.size();
    }

    /** Method to return the parameter map. */
    public Map<String, Parameter> getParameterMap() {
        // The live map is returned, so changes made by the caller affect this object.
        return m_Parameter;
    }

    /**
     * Method to set the parameter map.
     * 
     * @param map
     *            the parameter map.
     */
    public void setParameterMap(Map<String, Parameter> map) {
        m_Parameter = map;
    }

    /**
     * Method to return the mime type.
     * 
     * @return the mime type.
     */
    public String getMimeType() {
        return m_MimeType;
    }

    /**
     * Method to set the mime-type.
     * 
     * @param mimeType
     *            the mime-type.
     */
    public void setMimeType(String mimeType) {
        m_MimeType = mimeType;
    }

    // instance fields
    protected Map<String, Parameter> m_Parameter = new HashMap<String, Parameter>();

    protected String m_MimeType;

    /**
     * Method to return a deep copy of this object.
     * 
     * @return a deep copy of this object.
     */
    public RenderDetails deepCopy() {
        RenderDetails obj = new RenderDetails();
        copyInto(obj);
        return obj;
    }

    /**
     * Method to copy into an existing object.
     * 
     * @param obj
     *            the object to copy into.
     */
    protected void copyInto(RenderDetails obj) {
        obj.m_MimeType = m_MimeType;

        // A new map is created so the copy shares no entries with the source; each Parameter is
        // deep-copied as well.
        obj.m_Parameter = new HashMap<String, Parameter>();
        for (Map.Entry<String, Parameter> e : m_Parameter.entrySet())
            obj.addParameter(e.getValue().deepCopy());
    }
}
