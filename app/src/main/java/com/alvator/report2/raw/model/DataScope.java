/*
 * Holds a data scope made of a data source name and a range, and moves it to and from XML. The
 * setters trim text, copyAttrs writes the values that are set onto an element, and both copy
 * methods duplicate the two fields. The range starts as the Record constant, so a new bean already
 * has a range before any attribute is read.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class DataScope implements IBean {
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataScope.class);
  protected boolean m_IsLoaded;
  protected static void logError(String msg) {
    m_Log.error(msg);
  }
  protected static void logError(String msg, Throwable t) {
    m_Log.error(msg, t);
  }
  protected static void logInfo(String msg) {
    m_Log.info(msg);
  }
  public static boolean isHidden(String propertyName) {
    return false;
  }
  public String getTagName() {
    return "datascope";
  }
  public void loaded() {
    m_IsLoaded = true;
  }
  public void dispose() {
  }
  public void copyAttrs(Element xe) {
    if (m_DataSourceName != null) {
      xe.setAttribute("datasource-name", m_DataSourceName);
    }
    if (m_Range != null) {
      xe.setAttribute("range", m_Range);
    }
  }
  /**
   * Creates the new bean through its runtime class, so a subclass gets an instance of itself; only
   * the two fields are carried over.
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    DataScope bean = (DataScope)getClass().newInstance();
    bean.m_DataSourceName = m_DataSourceName;
    bean.m_Range = m_Range;
    return bean;
  }
  public String getDataSourceName() {
    return m_DataSourceName;
  }
  public void setDataSourceName(String value) {
    m_DataSourceName = value;
    if (m_DataSourceName != null) {
      m_DataSourceName = m_DataSourceName.trim();
    }
  }
  public static final String RANGE_ALL = "All";
  public static final String RANGE_GROUP = "Group";
  public static final String RANGE_RECORD = "Record";
  public String getRange() {
    return m_Range;
  }
  /**
   * A null value is stored as null and clears the Record default; any other value loses its
   * leading and trailing whitespace, so " Group " becomes "Group".
   */
  public void setRange(String value) {
    m_Range = value;
    if (m_Range != null) {
      m_Range = m_Range.trim();
    }
  }
  protected String m_DataSourceName;
  protected String m_Range = RANGE_RECORD;
  public DataScope deepCopy() {
    DataScope bean = new DataScope();
    copyInto(bean);
    return bean;
  }
  protected void copyInto(DataScope bean) {
    bean.m_DataSourceName = m_DataSourceName;
    bean.m_Range = m_Range;
  }
}
