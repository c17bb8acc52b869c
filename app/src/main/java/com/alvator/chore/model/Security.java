/*
 * Security is a bean holding encrypted, read-only and hide-internals flags plus an optional
 * password and name, and it implements ISecurity. copyAttrs writes the flags as "Yes" or "No" and
 * writes the strings only when set. shallowCopy and copyInto copy the same five fields:
 * shallowCopy into an instance of the runtime class, and deepCopy into a plain Security. Logging
 * goes through one static logger shared by all instances.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.ISecurity;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Security
        implements IBean, ISecurity {

    public boolean isEncrypted() {

        return m_Encrypted;

    }


    public void setEncrypted(
            boolean encrypted) {

        m_Encrypted = encrypted;

    }


    public String getPassword() {

        return m_Password;

    }


    public void setPassword(
            String password) {

        m_Password = password;

    }


    public boolean isReadOnly() {

        return m_ReadOnly;

    }


    public void setReadOnly(
            boolean readOnly) {

        m_ReadOnly = readOnly;

    }


    public boolean isHideInternals() {

        return m_HideInternals;

    }


    public void setHideInternals(
            boolean hideInternals) {

        m_HideInternals = hideInternals;

    }


    public String getName() {

        return m_Name;

    }


    public void setName(
            String name) {

        m_Name = name;
    }


    /**
     * One logger for the class, created when the class loads; the static helpers below pass
     * messages to it.
     */
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Security.class);

    protected static void logError(String msg) {
        m_Log.error(msg);
    }


    protected static void logError(String msg, Throwable e) {
        m_Log.error(msg, e);
    }


    protected static void logInfo(String msg) {
        m_Log.info(msg);
    }


    public static boolean isHidden(String name) {
        return false;
    }


    protected boolean m_IsLoaded;

    // public methods
    public String getTagName() {
        return "security";
    }   // method getTagName


    public void loaded() {
        // Only sets the flag. No copy method carries it over, so copies start with it false.
        m_IsLoaded = true;
    }   // method loaded


    public void dispose() {
    }   // method dispose


    public void copyAttrs(Element parent) {
        // The three booleans are always written, so a default object still gets encrypted,
        // read-only and hide-internals as "No". Password and name are left off when null.
        parent.setAttribute("encrypted",
                m_Encrypted ? "Yes" : "No");
        if (m_Password != null) {
            parent.setAttribute("password", m_Password);
        }
        parent.setAttribute("read-only",
                m_ReadOnly ? "Yes" : "No");
        parent.setAttribute("hide-internals",
                m_HideInternals ? "Yes" : "No");
        if (m_Name != null) {
            parent.setAttribute("name", m_Name);
        }
    }   // method copyAttrs


    public Object shallowCopy()
            throws InstantiationException, IllegalAccessException {
        // getClass().newInstance() needs an accessible no-argument constructor on the runtime
        // class, which is why this method declares the reflective exceptions.
        Security copy =
                (Security) getClass().newInstance();

        copy.m_Encrypted = m_Encrypted;
        copy.m_Password = m_Password;
        copy.m_ReadOnly = m_ReadOnly;
        copy.m_HideInternals = m_HideInternals;
        copy.m_Name = m_Name;

        return copy;
    }


    public Security deepCopy() {
        // Unlike shallowCopy, this always builds a Security, so a subclass copied here becomes a
        // plain Security without any fields of its own.
        Security copy = new Security();

        copyInto(copy);

        return copy;
    }


    // protected instance variables
    protected boolean m_Encrypted;
    protected String m_Password;
    protected boolean m_ReadOnly;
    protected boolean m_HideInternals;
    protected String m_Name;

    // protected methods
    protected void copyInto(
            Security copy) {

        // The strings are shared references, and since String is immutable the copy cannot be
        // changed through them.
        copy.m_Encrypted = m_Encrypted;
        copy.m_Password = m_Password;
        copy.m_ReadOnly = m_ReadOnly;
        copy.m_HideInternals = m_HideInternals;
        copy.m_Name = m_Name;

    }   // method copyInto

}   // class Security
