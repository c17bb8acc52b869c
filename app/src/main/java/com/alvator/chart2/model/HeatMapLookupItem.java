package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 *  Definition class for a HeatMapLookupItem chart.
 *
 */
public class HeatMapLookupItem implements IBean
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
   *  Get the tag name for the class.
   *
   *  @return        The tag name for the XML element which represents the object.
   */
  public String getTagName()
  {
    return "heatmap-lookup-item";
  }

  /**
   *  Used to notify the object that it can clean itself up and go into a read only state.
   */
  public void loaded()
  {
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
    // Paint and name become attributes when set; the numeric value is always written.
    if (m_Paint != null)
      element.setAttribute("paint", m_Paint);
    element.setAttribute("value", String.valueOf(m_Value));
    if (m_Name != null)
      element.setAttribute("name", m_Name);
  }


  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    // newInstance preserves the runtime subclass; all three fields, including value, are copied.
    HeatMapLookupItem result = (HeatMapLookupItem)this.getClass().newInstance();
    result.m_Paint = m_Paint;
    result.m_Value = m_Value;
    result.m_Name = m_Name;
    return result;
  }

  // Member variables.
  /**
   *  Returns the value of the paint field.
   *
   *  @return      The value of the field called paint.
   */
  public String getPaint()
  {
    return m_Paint;
  }

  /**
   *  Sets the value of the paint field.
   *
   *  @param paint  The value to assign to the paint field.
   */
  public void setPaint(String paint)
  {
    m_Paint = paint;
  }

  protected String m_Paint;

  /**
   *  Returns the value of the value field.
   *
   *  @return      The value of the field called value.
   */
  public double getValue()
  {
    return m_Value;
  }

  /**
   *  Sets the value of the value field.
   *
   *  @param value  The value to assign to the value field.
   */
  public void setValue(double value)
  {
    m_Value = value;
  }

  /**
   * Primitive, so it defaults to 0.0 and can never be null or absent.
   */
  protected double m_Value;

  /**
   *  Returns the value of the name field.
   *
   *  @return      The value of the field called name.
   */
  public String getName()
  {
    return m_Name;
  }

  /**
   *  Sets the value of the name field.
   *
   *  @param name  The value to assign to the name field.
   */
  public void setName(String name)
  {
    m_Name = name;
  }

  protected String m_Name;
  /**
   *  Returns a deep copy of this object.
   *
   *  @return      Deep copy of the object.
   */
  public HeatMapLookupItem deepCopy()
  {
    // Always returns a plain HeatMapLookupItem; the fields are immutable or primitive, so plain
    // assignment is a full copy.
    HeatMapLookupItem result = new HeatMapLookupItem();
    copyInto(result);
    return result;
  }

  /**
   *  Copies this object into an existing object
   *
   *  @param into  Destination to copy this object into.
   */
  protected void copyInto(HeatMapLookupItem into)
  {
    into.m_Paint = m_Paint;
    into.m_Value = m_Value;
    into.m_Name = m_Name;
  }
  /**
   * Set by loaded and left false in any copy.
   */
  protected boolean m_IsLoaded;

  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(HeatMapLookupItem.class);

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
