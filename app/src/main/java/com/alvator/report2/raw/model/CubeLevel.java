/*
 * Holds one level's settings: name, sort, grouping, group data, derived field, total title and a
 * hide-totals flag. copyAttrs writes them onto an Element, and both copy methods duplicate all
 * seven fields. Because the fields are strings and a boolean, a deep copy and a shallow copy end
 * up holding the same values.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class CubeLevel
  implements IBean
{
  /**
   * Sets sort to Ascending and grouping to Each Value; the other fields start null and hide-totals
   * starts false.
   */
  public CubeLevel() {
    m_Sort = "Ascending";
    m_GroupOn = "Each Value";
  }

  public String getTagName()
  {
    return "cube-level";
  }

  public void loaded()
  {
    m_IsLoaded = true;
  }

  public void dispose()
  {
  }

  public void copyAttrs(Element result)
  {
    if (m_Name != null)
      result.setAttribute("name", m_Name);
    if (m_Sort != null)
      result.setAttribute("sort", m_Sort);
    if (m_GroupOn != null)
      result.setAttribute("group-on", m_GroupOn);
    if (m_GroupData != null)
      result.setAttribute("group-data", m_GroupData);
    if (m_DerivedField != null)
      result.setAttribute("derived-field", m_DerivedField);
    // Always written, as Yes or No, while the string attributes are written only when non-null.
    result.setAttribute("hide-totals", m_HideTotals ? "Yes" : "No");
    if (m_TotalTitle != null)
      result.setAttribute("total-title", m_TotalTitle);
  }

  /**
   * Uses the runtime class, so a subclass copy keeps its type; all seven fields are copied,
   * overwriting the constructor defaults.
   */
  public Object shallowCopy()
    throws InstantiationException, IllegalAccessException
  {
    CubeLevel result = (CubeLevel) this.getClass().newInstance();
    result.m_Name = m_Name;
    result.m_Sort = m_Sort;
    result.m_GroupOn = m_GroupOn;
    result.m_GroupData = m_GroupData;
    result.m_DerivedField = m_DerivedField;
    result.m_HideTotals = m_HideTotals;
    result.m_TotalTitle = m_TotalTitle;
    return result;
  }

  protected boolean m_IsLoaded;
  protected static void logError(String message)
  {
    m_Log.error(message);
  }

  protected static void logError(String message, Throwable t)
  {
    m_Log.error(message, t);
  }

  protected static void logInfo(String message)
  {
    m_Log.info(message);
  }

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CubeLevel.class);
  public static boolean isHidden(String propertyName)
  {
    return false;
  }

  /**
   * Unlike the no-argument constructor, this one sets no sort or grouping defaults, so those stay
   * null.
   */
  public CubeLevel(String name)
  {
    m_Name = name;
  }

  /**
   * Returns the name, which is null for a level built without one.
   */
  public String toString()
  {
    return m_Name;
  }

  public String getName()
  {
    return m_Name;
  }

  public void setName(String name)
  {
    m_Name = name;
  }

  public String getSort()
  {
    return m_Sort;
  }

  public void setSort(String sort)
  {
    m_Sort = sort;
  }

  public String getGroupOn()
  {
    return m_GroupOn;
  }

  public void setGroupOn(String groupOn)
  {
    m_GroupOn = groupOn;
  }

  public String getGroupData()
  {
    return m_GroupData;
  }

  public void setGroupData(String groupData)
  {
    m_GroupData = groupData;
  }

  public String getDerivedField()
  {
    return m_DerivedField;
  }

  public void setDerivedField(String derivedField)
  {
    m_DerivedField = derivedField;
  }

  public boolean isHideTotals()
  {
    return m_HideTotals;
  }

  public void setHideTotals(boolean hideTotals)
  {
    m_HideTotals = hideTotals;
  }

  public String getTotalTitle()
  {
    return m_TotalTitle;
  }

  public void setTotalTitle(String totalTitle)
  {
    m_TotalTitle = totalTitle;
  }

  protected String m_Name;
  protected String m_Sort;
  protected String m_GroupOn;
  protected String m_GroupData;
  protected String m_DerivedField;
  protected boolean m_HideTotals;
  protected String m_TotalTitle;
  public CubeLevel deepCopy()
  {
    // Built with the default constructor, but copyInto then overwrites every field, so the
    // defaults never survive; the copy is always a plain CubeLevel, even when this is a subclass.
    CubeLevel result = new CubeLevel();
    copyInto(result);
    return result;
  }

  protected void copyInto(CubeLevel result)
  {
    result.m_Name = m_Name;
    result.m_Sort = m_Sort;
    result.m_GroupOn = m_GroupOn;
    result.m_GroupData = m_GroupData;
    result.m_DerivedField = m_DerivedField;
    result.m_HideTotals = m_HideTotals;
    result.m_TotalTitle = m_TotalTitle;
  }
}
