/*
 * Holds a keyed "param" element: a key, an optional enabled flag and text content that serves as
 * the value. getValue and setValue use the same text that addText builds from SAX character data.
 * Instances sort by key through compareTo.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Parameter implements IBean, Comparable {
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Parameter.class);
    protected boolean m_IsLoaded;

    protected static void logError(String arg) { m_Log.error(arg); }
    protected static void logError(String arg, Throwable e) { m_Log.error(arg, e); }
    protected static void logInfo(String arg) { m_Log.info(arg); }

    public static boolean isHidden(String name) { return false; }

    public java.lang.String getTagName() {
        return "param";
    }

    public void loaded() {
        m_IsLoaded = true;
    }

    public void dispose() {
    }

    public void copyAttrs(Element element) {

        if (null != m_Key)
            element.setAttribute("key", m_Key);

        // The flag is written as "Yes" or "No", the same spelling ParameterSAX accepts. A null
        // flag writes nothing.
        if (null != m_Enabled)
            element.setAttribute("enabled", (m_Enabled.booleanValue() ? "Yes" : "No"));

    }

    /**
     * Key and enabled are copied but text is not, so the copy's value is the default empty string.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException  {
        Parameter clone = (Parameter)getClass().newInstance();

        clone.m_Key = m_Key;
        clone.m_Enabled = m_Enabled;

        return clone;
    }

    

    /**
     * Stores the key as given, without the trimming that setKey applies, so new Parameter(" a ",
     * "1") keeps " a ".
     */
    public Parameter(String key, String value) {
        m_Key = key;
        m_Text = value;
    }

    public Parameter() {
        m_Key = "";
    }

    public String getValue() {
        return m_Text;
    }

    public void setValue(String value) {
        m_Text = value;
    }

    /**
     * Parameters compare by key in String order, so "alpha" sorts before "beta". Any non-Parameter
     * argument makes this one compare greater by returning 1.
     */
    public int compareTo(Object obj) {
        if (obj instanceof Parameter)
            return m_Key.compareTo(((Parameter)obj).m_Key);
        else
            return 1;
    }

    protected String m_Key;
    /**
     * Has three states: null when unset, and TRUE or FALSE when given.
     */
    protected Boolean m_Enabled;

    public String getKey() {
        return m_Key;
    }

    /**
     * " timeout " is stored as "timeout", and a null key stays null.
     */
    public void setKey(String key) {
        m_Key = key;
        if (m_Key != null)
            m_Key = m_Key.trim();
    }

    public Boolean isEnabled() {
        return m_Enabled;
    }

    public void setEnabled(Boolean enabled) {
        m_Enabled = enabled;
    }

    public void addText(String text) {
        if (m_Text == null)
            m_Text = text;
        else
            m_Text += text;
    }

    public void setText(String text) {
        m_Text = text;
    }

    public String getText() {
        return m_Text;
    }

    protected String m_Text = "";

    public Parameter deepCopy() {
        Parameter clone = new Parameter();
        copyInto(clone);
        return clone;
    }

    protected void copyInto(Parameter clone) {

        clone.m_Key = m_Key;
        clone.m_Enabled = m_Enabled;
        clone.m_Text = m_Text;

    }

}
