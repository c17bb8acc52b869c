package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 *  Definition class for a Group entry.
 *
 */
public class Group implements IBean
{
  /**
   *  Get if the element is hidden.
   *
   *  @param  name String of the name of the element.
   *  @return      boolean representing if the element is hidden.
   */
  public static boolean isHidden(String name)
  {
    return false;
  }

  /**
   *  Creates a object with data members initialized to defaults.
   */
  public Group()
  {
    // Defaults apply only to beans made by this constructor; a parsed Group gets whatever the XML
    // holds, null for absent attributes.
    m_Sort = "None";
    m_Operation = "Average";
  }

  /**
   *  Get the tag name for the class.
   *
   *  @return        The tag name for the XML element which represents the object.
   */
  public String getTagName()
  {
    // Capitalised tag, unlike the other model tags; readers and writers must use exactly "Group".
    return "Group";
  }

  /**
   *  Used to notify the object that it can clean itself up and go into a read only state.
   */
  public void loaded()
  {
    // Only the flag is set; it is not checked in any setter, so the bean stays editable.
    m_IsLoaded = true;
  }

  /**
   *  Used to notify the object that it is being destroyed.  This can be used to remove listeners from the object graph
   * to fix problems with Java serialization and memory leaks.
   */
  public void dispose()
  {
  }

  /**
   *  Copies self attributes to the JDOM element.
   *
   *  @param element  The JDOM Element that will be populate by this method.  Never null.
   */
  public void copyAttrs(Element element)
  {
    // Null fields are left out rather than written as empty attributes.
    if (m_Key != null)
      element.setAttribute("key", m_Key.toString());
    if (m_Sort != null)
      element.setAttribute("sort", m_Sort.toString());
    if (m_Group != null)
      element.setAttribute("group", m_Group.toString());
    if (m_Operation != null)
      element.setAttribute("operation", m_Operation.toString());
  }


  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    // getClass().newInstance keeps the runtime subclass, and needs a public no-argument
    // constructor; fields are then overwritten, so constructor defaults do not survive.
    Group result = (Group)this.getClass().newInstance();
    result.m_Key = m_Key;
    result.m_Sort = m_Sort;
    result.m_Group = m_Group;
    result.m_Operation = m_Operation;
    return result;
  }

  // Member variables.
  /**
   *  Returns the value of the key field.
   *
   *  @return      The value of the field called key.
   */
  public String getKey()
  {
    return m_Key;
  }

  /**
   *  Sets the value of the key field.
   *
   *  @param key  The value to assign to the key field.
   */
  public void setKey(String key)
  {
    m_Key = key;
  }

  protected String m_Key;

  /**
   *  Returns the value of the sort field.
   *
   *  @return      The value of the field called sort.
   */
  public String getSort()
  {
    return m_Sort;
  }

  /**
   *  Sets the value of the sort field.
   *
   *  @param sort  The value to assign to the sort field.
   */
  public void setSort(String sort)
  {
    m_Sort = sort;
  }

  protected String m_Sort;

  /**
   *  Returns the value of the group field.
   *
   *  @return      The value of the field called group.
   */
  public String getGroup()
  {
    return m_Group;
  }

  /**
   *  Sets the value of the group field.
   *
   *  @param group  The value to assign to the group field.
   */
  public void setGroup(String group)
  {
    m_Group = group;
  }

  /**
   * This field initialiser and the constructor defaults mean a new Group has "None", "None" and
   * "Average" set; only key starts null.
   */
  protected String m_Group = "None";

  /**
   *  Returns the value of the operation field.
   *
   *  @return      The value of the field called operation.
   */
  public String getOperation()
  {
    return m_Operation;
  }

  /**
   *  Sets the value of the operation field.
   *
   *  @param operation  The value to assign to the operation field.
   */
  public void setOperation(String operation)
  {
    m_Operation = operation;
  }

  protected String m_Operation;
  /**
   *  Returns a deep copy of this object.
   *
   *  @return      Deep copy of the object.
   */
  public Group deepCopy()
  {
    // Unlike shallowCopy, this always yields a plain Group; all fields are immutable Strings, so
    // assignment is a full copy.
    Group result = new Group();
    copyInto(result);
    return result;
  }

  /**
   *  Copies this object into an existing object
   *
   *  @param into  Destination to copy this object into.
   */
  protected void copyInto(Group into)
  {
    into.m_Key = m_Key;
    into.m_Sort = m_Sort;
    into.m_Group = m_Group;
    into.m_Operation = m_Operation;
  }
  /**
   * Set by loaded and copied by neither copy method, so copies start unloaded.
   */
  protected boolean m_IsLoaded;

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Group.class);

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
}
