/*
 * Holds the security settings of a map model: encrypted, read-only and hide-internals flags plus
 * an optional password and name. copyAttrs writes them onto an element, turning each flag into
 * "Yes" or "No" and leaving out a null password or name. shallowCopy, deepCopy and copyInto make
 * copies that carry the same five values. loaded only raises the m_IsLoaded flag, and dispose does
 * nothing.
 */
package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.ISecurity;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * This is the Security Bean.
 */
public class Security
implements IBean, ISecurity {
  /**
   * One logger shared by every instance and used by the static log helpers below.
   */
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Security.class);

  protected static void logError(String p_message) {
    m_Log.error(p_message);
  }

  protected static void logError(String p_message, Throwable p_t) {
    m_Log.error(p_message, p_t);
  }

  protected static void logInfo(String p_message) {
    m_Log.info(p_message);
  }

  public static boolean isHidden(String p_name) {
    // No property name is treated as hidden, whatever is passed.
    return false;
  }

  /**
   * Return tag name
   */
  public String getTagName() {
    return "security";
  }

  /**
   * invoked after bean is loaded into memory.
   */
  public void loaded() {
    // Only sets the flag; the copy methods never carry m_IsLoaded over, so a copy starts unloaded.
    m_IsLoaded = true;
  }

  /**
   * Invoked when bean is going to be removed from memory.
   */
  public void dispose() {
  }

  /**
   * Copy my attributes into given element.
   */
  public void copyAttrs(Element p_elm) {
    // The SAX reader treats only the exact string "Yes" as true, so these values round-trip.
    p_elm.setAttribute("encrypted", (m_Encrypted ? "Yes" : "No"));
    // A null password or name is skipped rather than written, so reading the element back leaves
    // it null.
    if (m_Password != null) {
      p_elm.setAttribute("password", m_Password);
    }
    p_elm.setAttribute("read-only", (m_ReadOnly ? "Yes" : "No"));
    p_elm.setAttribute("hide-internals",
                       (m_HideInternals ? "Yes" : "No"));
    if (m_Name != null) {
      p_elm.setAttribute("name", m_Name);
    }
  }

  /**
   * Return shallow copy of me.
   */
  public Object shallowCopy()
  throws InstantiationException, IllegalAccessException {
    // getClass().newInstance() keeps a subclass's runtime type, but it needs an accessible
    // no-argument constructor or it throws the declared exceptions.
    Security cp = (Security)getClass().newInstance();
    cp.m_Encrypted = m_Encrypted;
    cp.m_Password = m_Password;
    cp.m_ReadOnly = m_ReadOnly;
    cp.m_HideInternals = m_HideInternals;
    cp.m_Name = m_Name;
    return cp;
  }

  /*
   *---- Security methods
   */
  public boolean isEncrypted() {
    return m_Encrypted;
  }

  public void setEncrypted(boolean p_encrypted) {
    m_Encrypted = p_encrypted;
  }

  public String getPassword() {
    return m_Password;
  }

  public void setPassword(String p_password) {
    m_Password = p_password;
  }

  public boolean isReadOnly() {
    return m_ReadOnly;
  }

  public void setReadOnly(boolean p_readOnly) {
    m_ReadOnly = p_readOnly;
  }

  public boolean isHideInternals() {
    return m_HideInternals;
  }

  public void setHideInternals(boolean p_hide) {
    m_HideInternals = p_hide;
  }

  public String getName() {
    return m_Name;
  }

  public void setName(String p_name) {
    m_Name = p_name;
  }

  /**
   * Return a deep copy of me.
   */
  public Security deepCopy() {
    // Unlike shallowCopy, this always builds a plain Security, even when called on a subclass.
    Security cp = new Security();
    copyInto(cp);
    return cp;
  }

  /**
   * Copy myself into given Security.
   */
  protected void copyInto(Security p_cp) {
    // The strings are immutable, so sharing them gives the same result as copying them.
    p_cp.m_Encrypted = m_Encrypted;
    p_cp.m_Password = m_Password;
    p_cp.m_ReadOnly = m_ReadOnly;
    p_cp.m_HideInternals = m_HideInternals;
    p_cp.m_Name = m_Name;
  }

  /**
   * Am I loaded into memory ?
   */
  protected boolean m_IsLoaded;

  protected boolean m_Encrypted;
  protected String m_Password;
  protected boolean m_ReadOnly;
  protected boolean m_HideInternals;
  protected String m_Name;
}
