/*
 * Holds one named set of security settings as plain fields: a name, three flags and a password,
 * each read and written by a matching getter and setter with no checks or side effects.
 */
package com.alvator.arch;

public class BasicSecurity implements ISecurity
{

    private String m_Name;
    private boolean m_IsEncypted;
    private boolean m_IsReadOnly;
    private boolean m_IsHideInternals;
    /**
     * Kept exactly as passed to setPassword, null included; nothing here encodes it.
     */
    private String m_Password;

    /**
     * All three flags start false, and the name and password start null until their setters run.
     */
    public BasicSecurity()
    {

    }

    public boolean isEncrypted()
    {
        return m_IsEncypted;
    }

    public void setEncrypted(boolean logical)
    {
        m_IsEncypted = logical;
    }

    public boolean isReadOnly()
    {
        return m_IsReadOnly;
    }

    public void setReadOnly(boolean logical)
    {
        m_IsReadOnly = logical;
    }

    public boolean isHideInternals()
    {
        return m_IsHideInternals;
    }

    public void setHideInternals(boolean logical)
    {
        m_IsHideInternals = logical;
    }

    public String getPassword()
    {
        return m_Password;
    }

    public void setPassword(String pwd)
    {
        m_Password = pwd;
    }

    public void setName(String name)
    {
        m_Name = name;
    }

    public String getName()
    {
        return m_Name;
    }

}
