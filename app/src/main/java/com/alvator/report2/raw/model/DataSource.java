/*
 * Models a named data source that holds parameters keyed by name and an ordered list of filters,
 * along with a datasource name and a tabulate flag. loaded and dispose pass down to every
 * parameter and filter, and copyAttrs writes the scalar fields onto an XML element. shallowCopy
 * duplicates only those scalar fields, while deepCopy also deep-copies every child. The map and
 * list getters return the field collections themselves, and the setters install the given
 * collection as is, so changes made through either side are shared.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSource implements IBean {
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataSource.class);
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
    return "datasource";
  }
  public void loaded() {
    m_IsLoaded = true;
    for(IBean child : m_Parameter.values()) {
      child.loaded();
    }
    for(IBean child : m_Filter) {
      child.loaded();
    }
  }
  /**
   * Each child is disposed before its collection is dropped. Afterwards both fields are null, so
   * the collection accessors cannot be used on this bean again.
   */
  public void dispose() {
    if (m_Parameter != null) {
      for(IBean child : m_Parameter.values()) {
        child.dispose();
      }
    }
    m_Parameter = null;
    if (m_Filter != null) {
      for(IBean child : m_Filter) {
        child.dispose();
      }
    }
    m_Filter = null;
  }
  public void copyAttrs(Element xe) {
    if (m_Name != null) {
      xe.setAttribute("name", m_Name);
    }
    if (m_DataSourceName != null) {
      xe.setAttribute("datasource-name", m_DataSourceName);
    }
    // Unlike the string fields, tabulate is written on every call, as Yes or No.
    xe.setAttribute("tabulate", m_Tabulate ? "Yes" : "No");
  }
  /**
   * The new instance is built through its runtime class and starts with the empty collections from
   * the field initializers, so parameters and filters are not copied.
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException {
    DataSource bean = (DataSource)getClass().newInstance();
    bean.m_Name = m_Name;
    bean.m_DataSourceName = m_DataSourceName;
    bean.m_Tabulate = m_Tabulate;
    return bean;
  }
  public DataSource() {
  }
  public DataSource(String name) {
    this();
    setName(name);
  }
  public String toString() {
    return m_Name;
  }

  /**
   * Parameters are keyed by their own getKey value. Adding a second parameter with the same key
   * replaces the first, and removal goes by key, so it drops whatever parameter currently holds
   * that key.
   */
  protected Map<String, Parameter> m_Parameter = new HashMap<>();
  public void addParameter(Parameter parameter) {
    String key = parameter.getKey();
    m_Parameter.put(key, parameter);
  }
  public void removeParameter(Parameter parameter) {
    String key = parameter.getKey();
    m_Parameter.remove(key);
  }
  public Parameter getParameter(String key) {
    return m_Parameter.get(key);
  }
  public Iterator<Parameter> getParameterIterator() {
    return m_Parameter.values().iterator();
  }
  public int getParameterCount() {
    return m_Parameter.size();
  }
  public Map<String, Parameter> getParameterMap() {
    return m_Parameter;
  }
  public void setParameterMap(Map<String, Parameter> value) {
    m_Parameter = value;
  }
  
  /**
   * Filters keep insertion order and may hold the same filter more than once; removeFilter drops
   * only the first match.
   */
  protected List<Filter> m_Filter = new ArrayList<>();
  public void addFilter(Filter filter) {
    m_Filter.add(filter);
  }
  public void addFilter(int index, Filter filter) {
    m_Filter.add(index, filter);
  }
  public void addAllFilters(Collection<Filter> filters) {
    m_Filter.addAll(filters);
  }
  public int indexOfFilter(Filter filter) {
    return m_Filter.indexOf(filter);
  }
  public void removeFilter(Filter filter) {
    m_Filter.remove(filter);
  }
  public void removeAllFilters(Collection filters) {
    m_Filter.removeAll(filters);
  }
  public void removeAllFilters() {
    m_Filter.clear();
  }
  public Filter getFilter(int index) {
    return m_Filter.get(index);
  }
  public int getFilterCount() {
    return m_Filter.size();
  }
  public Iterator<Filter> getFilterIterator() {
    return m_Filter.iterator();
  }
  public List<Filter> getFilterList() {
    return m_Filter;
  }
  public void setFilterList(List<Filter> value) {
    m_Filter = value;
  }
  
  public String getName() {
    return m_Name;
  }
  public void setName(String value) {
    m_Name = value;
    if (m_Name != null) {
      m_Name = m_Name.trim();
    }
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
  public boolean isTabulate() {
    return m_Tabulate;
  }
  public void setTabulate(boolean value) {
    m_Tabulate = value;
  }
  protected String m_Name;
  protected String m_DataSourceName;
  /**
   * Tabulate stays on until a parser or a caller turns it off.
   */
  protected boolean m_Tabulate = true;
  public DataSource deepCopy() {
    DataSource bean = new DataSource();
    copyInto(bean);
    return bean;
  }
  /**
   * Fresh collections are built before the children are added, so the copy shares neither the map
   * nor the list with the source; each copied parameter is stored again through addParameter under
   * its own key.
   */
  protected void copyInto(DataSource bean) {
    bean.m_Name = m_Name;
    bean.m_DataSourceName = m_DataSourceName;
    bean.m_Tabulate = m_Tabulate;
    bean.m_Parameter = new HashMap<>();
    for (Map.Entry entry : m_Parameter.entrySet()) {
      bean.addParameter(((Parameter)entry.getValue()).deepCopy());
    }
    bean.m_Filter = new ArrayList<>();
    for (Filter element : m_Filter) {
      bean.addFilter(element.deepCopy());
    }
  }
}
