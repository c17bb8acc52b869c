package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.ControlSource;
import com.alvator.sax.IBean;

/**
 *  Definition class for a GanttTask chart.
 *
 */
public class GanttTaskType extends ChartType implements IBean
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
    return "gantt";
  }

  /**
   *  Used to notify the object that it can clean itself up and go into a read only state.
   */
  public void loaded()
  {
    // Parent state is finalized before the child sources and UI, so children never see a parent
    // that is still editable.
    super.loaded();
    // Each child is optional; any that was never parsed or set stays null and is skipped.
    if (m_Group != null)
      m_Group.loaded();
    if (m_Task != null)
      m_Task.loaded();
    if (m_Start != null)
      m_Start.loaded();
    if (m_End != null)
      m_End.loaded();
    if (m_Percent != null)
      m_Percent.loaded();
    if (m_GanttTaskUi != null)
      m_GanttTaskUi.loaded();
  }

  /**
   *  Used to notify the object that it is being destroyed.  This can be used to remove listeners from the object graph
   * to fix problems with Java serialization and memory leaks.
   */
  public void dispose()
  {
    // The inner null checks repeat the outer ones, so each child is disposed once and then dropped
    // so the object graph no longer holds it.
    if (m_Group != null)
    {
      if (m_Group != null)
        m_Group.dispose();
      m_Group = null;
    }
    if (m_Task != null)
    {
      if (m_Task != null)
        m_Task.dispose();
      m_Task = null;
    }
    if (m_Start != null)
    {
      if (m_Start != null)
        m_Start.dispose();
      m_Start = null;
    }
    if (m_End != null)
    {
      if (m_End != null)
        m_End.dispose();
      m_End = null;
    }
    if (m_Percent != null)
    {
      if (m_Percent != null)
        m_Percent.dispose();
      m_Percent = null;
    }
    if (m_GanttTaskUi != null)
    {
      if (m_GanttTaskUi != null)
        m_GanttTaskUi.dispose();
      m_GanttTaskUi = null;
    }
  }

  /**
   *  Copies self attributes to the JDOM element.
   *
   *  @param element  The JDOM Element that will be populate by this method.  Never null.
   */
  public void copyAttrs(Element element)
  {
    // No attributes of its own are written; every attribute comes from ChartType.
    super.copyAttrs(element);
  }


  /**
   * Only the ChartType part is copied here; the resulting copy's sources and UI are not set by
   * this method, unlike deepCopy.
   */
  public Object shallowCopy() throws InstantiationException, IllegalAccessException
  {
    return (GanttTaskType) super.shallowCopy();
  }

  // Member variables.
  /**
   *  Returns the value of the group field.
   *
   *  @return      The value of the field called group.
   */
  public ControlSource getGroup()
  {
    return m_Group;
  }

  /**
   *  Sets the value of the group field.
   *
   *  @param group  The value to assign to the group field.
   */
  public void setGroup(ControlSource group)
  {
    m_Group = group;
  }

  protected ControlSource m_Group;

  /**
   *  Returns the value of the task field.
   *
   *  @return      The value of the field called task.
   */
  public ControlSource getTask()
  {
    return m_Task;
  }

  /**
   *  Sets the value of the task field.
   *
   *  @param task  The value to assign to the task field.
   */
  public void setTask(ControlSource task)
  {
    m_Task = task;
  }

  protected ControlSource m_Task;

  /**
   *  Returns the value of the start field.
   *
   *  @return      The value of the field called start.
   */
  public ControlSource getStart()
  {
    return m_Start;
  }

  /**
   *  Sets the value of the start field.
   *
   *  @param start  The value to assign to the start field.
   */
  public void setStart(ControlSource start)
  {
    m_Start = start;
  }

  protected ControlSource m_Start;

  /**
   *  Returns the value of the end field.
   *
   *  @return      The value of the field called end.
   */
  public ControlSource getEnd()
  {
    return m_End;
  }

  /**
   *  Sets the value of the end field.
   *
   *  @param end  The value to assign to the end field.
   */
  public void setEnd(ControlSource end)
  {
    m_End = end;
  }

  protected ControlSource m_End;

  /**
   *  Returns the value of the percent field.
   *
   *  @return      The value of the field called percent.
   */
  public ControlSource getPercent()
  {
    return m_Percent;
  }

  /**
   *  Sets the value of the percent field.
   *
   *  @param percent  The value to assign to the percent field.
   */
  public void setPercent(ControlSource percent)
  {
    m_Percent = percent;
  }

  protected ControlSource m_Percent;

  /**
   *  Returns the value of the gantt-ui field.
   *
   *  @return      The value of the field called gantt-ui.
   */
  public GanttTaskUi getGanttTaskUi()
  {
    return m_GanttTaskUi;
  }

  /**
   *  Sets the value of the gantt-ui field.
   *
   *  @param ganttTaskUi  The value to assign to the gantt-ui field.
   */
  public void setGanttTaskUi(GanttTaskUi ganttTaskUi)
  {
    m_GanttTaskUi = ganttTaskUi;
  }

  protected GanttTaskUi m_GanttTaskUi;
  /**
   *  Returns a deep copy of this object.
   *
   *  @return      Deep copy of the object.
   */
  public GanttTaskType deepCopy()
  {
    // A fresh instance is built with new, so a subclass calling deepCopy gets a plain
    // GanttTaskType back; subclasses need their own deepCopy.
    GanttTaskType result = new GanttTaskType();
    copyInto(result);
    return result;
  }

  /**
   *  Copies this object into an existing object
   *
   *  @param into  Destination to copy this object into.
   */
  protected void copyInto(GanttTaskType into)
  {
    // Base fields are copied first; each child is then deep-copied so the copy shares no
    // ControlSource or UI with the original, and null children stay null.
    super.copyInto(into);
    if (m_Group != null)
      into.m_Group = m_Group.deepCopy();
    if (m_Task != null)
      into.m_Task = m_Task.deepCopy();
    if (m_Start != null)
      into.m_Start = m_Start.deepCopy();
    if (m_End != null)
      into.m_End = m_End.deepCopy();
    if (m_Percent != null)
      into.m_Percent = m_Percent.deepCopy();
    if (m_GanttTaskUi != null)
      into.m_GanttTaskUi = m_GanttTaskUi.deepCopy();
  }

}
