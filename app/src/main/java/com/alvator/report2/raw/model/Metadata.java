/*
 * Holds a metadata element: a version number and an optional location. copyAttrs writes them onto
 * an Element, and loaded marks the bean as loaded once parsing completes.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Metadata
  implements IBean
{
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Metadata.class);
  protected boolean m_IsLoaded;
  protected int m_Version;
  protected String m_Location;

  protected static void logError(String msg)
  {
    m_Log.error(msg);
  }

  protected static void logError(String msg, Throwable thrown) {
    m_Log.error(msg, thrown);
  }

  protected static void logInfo(String msg) {
    m_Log.info(msg);
  }

  public static boolean isHidden(String v) {
    return false;
  }

  public String getTagName()
  {
    return "metadata";
  }

  public void loaded()
  {
    m_IsLoaded = true;
  }

  public void dispose()
  {
  }

  /**
   * The version is always written (0 when unset), while location is written only when non-null.
   */
  public void copyAttrs(Element e) {
    e.setAttribute("version", Integer.toString(m_Version));
    if (m_Location != null) {
      e.setAttribute("location", m_Location);
    }
  }

  /**
   * This uses the runtime class so that copies of subclasses keep their type. deepCopy, by
   * contrast, always builds a plain Metadata.
   */
  public Object shallowCopy()
    throws InstantiationException, IllegalAccessException
  {
    Metadata rv = (Metadata)getClass().newInstance();
    rv.m_Version = m_Version;
    rv.m_Location = m_Location;
    return rv;
  }

  public int getVersion() {
    return m_Version;
  }

  public void setVersion(int v) {
    m_Version = v;
  }

  public String getLocation() {
    return m_Location;
  }

  public void setLocation(String v) {
    m_Location = v;
  }

  public Metadata deepCopy()
  {
    Metadata toBean = new Metadata();
    copyInto(toBean);
    return toBean;
  }

  protected void copyInto(Metadata toBean) {
    toBean.m_Version = m_Version;
    toBean.m_Location = m_Location;
  }
}
