/*
 * Holds a document's security settings as a bean that the SAX reader and writer classes fill and
 * serialize. The settings are the encrypted, read-only and hide-internals flags plus an optional
 * password and name. copyAttrs writes the same values onto a JDOM element, using Yes/No for the
 * flags, and two separate copy paths duplicate the settings.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.ISecurity;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class    Security
    implements IBean, ISecurity
{
    public static boolean isHidden(String s) { return false; }

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Security.class);

    protected static void logError(String s)
    {
        m_Log.error(s);
    }

    protected static void logError(String s, Throwable t)
    {
        m_Log.error(s, t);
    }

    protected static void logInfo(String s)
    {
        m_Log.info(s);
    }

    public String getTagName() { return "security"; }

    /**
     * m_IsLoaded is set only here, and neither shallowCopy nor copyInto carries it over.
     */
    public void loaded() { m_IsLoaded=true; }
    
    public void dispose() { }

    /**
     * Password and name are left out when null, while the three flags are always written.
     */
    public void copyAttrs(Element e)
    {
        e.setAttribute("encrypted", (m_Encrypted ? "Yes" : "No"));
        if (m_Password != null)
            e.setAttribute("password", m_Password);
        e.setAttribute("read-only", (m_ReadOnly ? "Yes" : "No"));
        e.setAttribute("hide-internals", (m_HideInternals ? "Yes" : "No"));
        if (m_Name != null)
            e.setAttribute("name", m_Name);
    }

    /**
     * Creates the copy from the runtime class by reflection, so a copy of a subclass keeps the
     * subclass type. The two strings are shared references, not duplicated.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException
    {
        Security nc = (Security)getClass().newInstance();
        nc.m_Encrypted = m_Encrypted;
        nc.m_Password = m_Password;
        nc.m_ReadOnly = m_ReadOnly;
        nc.m_HideInternals = m_HideInternals;
        nc.m_Name = m_Name;

        return nc;
    }

    public boolean isEncrypted() { return m_Encrypted; }
    public void setEncrypted(boolean b) { m_Encrypted = b; }


    public String getPassword() { return m_Password; }
    public void setPassword(String s) { m_Password = s; }


    public boolean isReadOnly() { return m_ReadOnly; }
    public void setReadOnly(boolean b) { m_ReadOnly = b; }


    public boolean isHideInternals() { return m_HideInternals; }
    public void setHideInternals(boolean b) { m_HideInternals = b; }


    public String getName() { return m_Name; }
    public void setName(String s) { m_Name = s; }


    protected boolean m_IsLoaded;
    protected boolean m_Encrypted;
    protected  String m_Password;
    protected boolean m_ReadOnly;
    protected boolean m_HideInternals;
    protected  String m_Name;

    /**
     * Unlike shallowCopy, this always builds a plain Security; copyInto then sets the same five
     * fields.
     */
    public Security deepCopy()
    {
        Security c_ = new Security();
        copyInto(c_);
        return c_;
    }

   protected void copyInto(Security c_)
    {
        c_.m_Encrypted = m_Encrypted;
        c_.m_Password = m_Password;
        c_.m_ReadOnly = m_ReadOnly;
        c_.m_HideInternals = m_HideInternals;
        c_.m_Name = m_Name;

    }
}
