package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Display settings for a gantt chart: two axes and gridline visibility flags.
 */
public class GanttTaskUi extends AbstractUi implements IBean
{

  /**
   *  Get if the element is hidden.
   *
   *  @param  name String of the name of the element.
   *  @return If the element is hidden.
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
    return "gantt-ui";
  }

  /**
   *  Used to notify the object that it can clean itself up and go into a read only state.
   */
  public void loaded()
  {
    // Parent UI state is finalized before the axes.
    super.loaded();
    if (m_KeyAxis != null)
      m_KeyAxis.loaded();
    if (m_ValueAxis != null)
      m_ValueAxis.loaded();
  }

  /**
   *  Used to notify the object that it is being destroyed.  This can be used to remove listeners from the object graph
   *   to fix problems with Java serialization and memory leaks.
   */
  public void dispose()
  {
    // Each axis is disposed once and its reference cleared; a null axis is skipped.
    if (m_KeyAxis != null)
    {
      if (m_KeyAxis != null)
        m_KeyAxis.dispose();
      m_KeyAxis = null;
    }
    if (m_ValueAxis != null)
    {
      if (m_ValueAxis != null)
        m_ValueAxis.dispose();
      m_ValueAxis = null;
    }
  }

  /**
   *  Copies self attributes to the JDOM element.
   *
   *  @param element  The JDOM Element that will be populate by this method.  Never null.
   */
  public void copyAttrs(Element element)
  {
    // Booleans are written as "Yes" or "No", the same form the SAX reader accepts; any other text
    // reads back as false.
    element.setAttribute("domain-gridlines-visible", (m_DomainGridlinesVisible ? "Yes" : "No"));
    element.setAttribute("range-gridlines-visible", (m_RangeGridlinesVisible ? "Yes" : "No"));
    super.copyAttrs(element);
  }


  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    // The flags are copied but the axes are not, so the shallow copy has no axes of its own.
    GanttTaskUi result = (GanttTaskUi)super.shallowCopy();
    result.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
    result.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
    return result;
  }

  /**
   *  Creates a object with data members initialized to defaults.
   */
  public GanttTaskUi()
  {
  }

  /**
   *  Sets up all data members.
   */
  public void init()
  {
    super.init();
    // Both axes start as new default Axis objects; without init they stay null until parsed or
    // set.
    m_KeyAxis = new Axis();
    m_ValueAxis = new Axis();
  }

  // Member variables.
  /**
   *  Returns the value of the key-axis field.
   *
   *  @return      The value of the field called key-axis.
   */
  public Axis getKeyAxis()
  {
    return m_KeyAxis;
  }

  /**
   *  Sets the value of the key-axis field.
   *
   *  @param keyAxis  The value to assign to the key-axis field.
   */
  public void setKeyAxis(Axis keyAxis)
  {
    m_KeyAxis = keyAxis;
  }

  protected Axis m_KeyAxis;

  /**
   *  Returns the value of the value-axis field.
   *
   *  @return      The value of the field called value-axis.
   */
  public Axis getValueAxis()
  {
    return m_ValueAxis;
  }

  /**
   *  Sets the value of the value-axis field.
   *
   *  @param valueAxis  The value to assign to the value-axis field.
   */
  public void setValueAxis(Axis valueAxis)
  {
    m_ValueAxis = valueAxis;
  }

  protected Axis m_ValueAxis;

  /**
   *  Returns the value of the domain-gridlines-visible field.
   *
   *  @return      The value of the field called domain-gridlines-visible.
   */
  public boolean isDomainGridlinesVisible()
  {
    return m_DomainGridlinesVisible;
  }

  /**
   *  Sets the value of the domain-gridlines-visible field.
   *
   *  @param domainGridlinesVisible  The value to assign to the domain-gridlines-visible field.
   */
  public void setDomainGridlinesVisible(boolean domainGridlinesVisible)
  {
    this.m_DomainGridlinesVisible = domainGridlinesVisible;
  }

  protected boolean m_DomainGridlinesVisible;

  /**
   *  Returns the value of the range-gridlines-visible field.
   *
   *  @return      The value of the field called range-gridlines-visible.
   */
  public boolean isRangeGridlinesVisible()
  {
    return m_RangeGridlinesVisible;
  }

  /**
   *  Sets the value of the range-gridlines-visible field.
   *
   *  @param rangeGridlinesVisible  The value to assign to the range-gridlines-visible field.
   */
  public void setRangeGridlinesVisible(boolean rangeGridlinesVisible)
  {
    this.m_RangeGridlinesVisible = rangeGridlinesVisible;
  }

  protected boolean m_RangeGridlinesVisible;
  /**
   *  Returns a deep copy of this object.
   *
   *  @return      Deep copy of the object.
   */
  public GanttTaskUi deepCopy()
  {
    // Built with new, so subclasses must override to keep their own type.
    GanttTaskUi result = new GanttTaskUi();
    copyInto(result);
    return result;
  }

  /**
   *  Copies this object into an existing object
   *
   *  @param into  Destination to copy this object into.
   */
  protected void copyInto(GanttTaskUi into)
  {
    super.copyInto(into);
    // Flags are copied by value; each axis is deep-copied so edits to the copy never reach the
    // original.
    into.m_DomainGridlinesVisible = m_DomainGridlinesVisible;
    into.m_RangeGridlinesVisible = m_RangeGridlinesVisible;
    if (m_KeyAxis != null)
      into.m_KeyAxis = m_KeyAxis.deepCopy();
    if (m_ValueAxis != null)
      into.m_ValueAxis = m_ValueAxis.deepCopy();
  }

}
