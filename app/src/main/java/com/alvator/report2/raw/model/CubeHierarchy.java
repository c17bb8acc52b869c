/*
 * Holds a named, ordered list of CubeLevel beans and manages their lifecycle and copies. loaded
 * and dispose pass on to each level. shallowCopy keeps only the name and leaves the level list
 * empty, while deepCopy gives the copy its own list of copied levels, so edits to either tree do
 * not reach the other.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CubeHierarchy
  implements IBean
{
  public CubeHierarchy() { }

  public String getTagName()
  {
    return "cube-hierarchy";
  }

  /**
   * Marks this hierarchy loaded, then each level in list order.
   */
  public void loaded()
  {
    m_IsLoaded = true;
    for (Iterator i = m_Level.iterator(); i.hasNext();)
      ((IBean) i.next()).loaded();
  }

  /**
   * Disposes each level and drops the list. Afterwards m_Level is null, so the level methods throw
   * NullPointerException until setLevelList supplies a new list.
   */
  public void dispose()
  {
    if (m_Level != null)
      for (Iterator i = m_Level.iterator(); i.hasNext();)
        ((IBean) i.next()).dispose();
    m_Level = null;
  }

  public void copyAttrs(Element result)
  {
    if (m_Name != null)
      result.setAttribute("name", m_Name);
  }

  public Object shallowCopy()
    throws InstantiationException, IllegalAccessException
  {
    // Instantiates the runtime class through its no-argument constructor, so a subclass copy keeps
    // its subclass type; the field initializer gives it an empty level list.
    CubeHierarchy result = (CubeHierarchy) this.getClass().newInstance();
    result.m_Name = m_Name;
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

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(CubeHierarchy.class);
  public static boolean isHidden(String propertyName)
  {
    return false;
  }

  public void addLevel(CubeLevel item)
  {
    m_Level.add(item);
  }

  public void addLevel(int index, CubeLevel item)
  {
    m_Level.add(index, item);
  }

  public void addAllLevels(Collection<CubeLevel> collection)
  {
    m_Level.addAll(collection);
  }

  public int indexOfLevel(CubeLevel level)
  {
    return m_Level.indexOf(level);
  }

  public void removeLevel(CubeLevel item)
  {
    m_Level.remove(item);
  }

  public void removeAllLevels(Collection collection)
  {
    m_Level.removeAll(collection);
  }

  public void removeAllLevels()
  {
    m_Level.clear();
  }

  public CubeLevel getLevel(int index)
  {
    return m_Level.get(index);
  }

  public int getLevelCount()
  {
    return m_Level.size();
  }

  public Iterator<CubeLevel> getLevelIterator()
  {
    return m_Level.iterator();
  }

  public List<CubeLevel> getLevelList()
  {
    // Returns the live list, not a copy, so changes made through it change this hierarchy.
    return m_Level;
  }

  public void setLevelList(List<CubeLevel> levelList)
  {
    // Stores the given list itself, so later changes by the caller show up here.
    m_Level = levelList;
  }

  public String getName()
  {
    return m_Name;
  }

  public void setName(String name)
  {
    m_Name = name;
  }

  protected List<CubeLevel> m_Level = new ArrayList<>();
  protected String m_Name;
  public CubeHierarchy deepCopy()
  {
    CubeHierarchy result = new CubeHierarchy();
    copyInto(result);
    return result;
  }

  /**
   * Replaces the target's list before adding, so any levels already in it are dropped; a hierarchy
   * with two levels gives two fresh copies in the same order.
   */
  protected void copyInto(CubeHierarchy result)
  {
    result.m_Name = m_Name;
    result.m_Level = new ArrayList<>();
    for (Iterator<CubeLevel> j = m_Level.iterator(); j.hasNext();)
    {
      CubeLevel level = j.next();
      CubeLevel levelCopy = level.deepCopy();
      result.addLevel(levelCopy);
    }
  }
}
