/*
 * Builds a GanttTaskType from SAX parse events. The constructor creates an empty GanttTaskType and
 * also hands it to the parent through setChartType, so the inherited chart handling fills the same
 * object. doStart creates a child delegate for each of the five source elements and for gantt-ui.
 * doEnd takes that delegate's finished object and stores it in the matching field. Any other
 * element name goes to ChartTypeSAX.
 */
package com.alvator.chart2.model;

import com.alvator.report2.raw.model.ControlSource;
import com.alvator.report2.raw.model.ControlSourceSAX;

import org.xml.sax.Attributes;

/**
 *  GanttTaskTypeSAX provides SAX functionality for GanttTaskType object.
 *
 */
public class GanttTaskTypeSAX extends ChartTypeSAX
{
  /**
   *  Create a new GanttTaskTypeSAX delegate using the default tag name.
   */
  public GanttTaskTypeSAX()
  {
    this("gantt");
  }

  /**
   *  Create a new GanttTaskTypeSAX delegate using the given tag name.
   *
   * @param tag  String that is used as the tag name for XML element.
   */
  public GanttTaskTypeSAX(String tag)
  {
    m_Tag = tag;
    // Stores the new object both here and in the parent, so the Gantt fields and the inherited
    // chart fields end up on one instance.
    setGanttTaskType(new GanttTaskType());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setGanttTaskType(GanttTaskType ganttTaskType)
  {
    m_GanttTaskType = ganttTaskType;
    setChartType(ganttTaskType);
  }

  public Object getObject()
  {
    return m_GanttTaskType;
  }

  protected void doStart(String name, Attributes attrs)
  {
    // The object's own tag is treated as its start only while m_AttributesInitialized is false;
    // otherwise the name falls through to the child checks and then to the parent.
    if (!m_AttributesInitialized && name.equals(m_Tag))
      initAttributes(attrs);
    else if (name.equals("group-source"))
      m_Delegate = new ControlSourceSAX("group-source");
    else if (name.equals("task-source"))
      m_Delegate = new ControlSourceSAX("task-source");
    else if (name.equals("start-source"))
      m_Delegate = new ControlSourceSAX("start-source");
    else if (name.equals("end-source"))
      m_Delegate = new ControlSourceSAX("end-source");
    else if (name.equals("percent-source"))
      m_Delegate = new ControlSourceSAX("percent-source");
    else if (name.equals("gantt-ui"))
      m_Delegate = new GanttTaskUiSAX("gantt-ui");
    else
      super.doStart(name, attrs);
  }

  protected void initAttributes(Attributes attrs)
  {
    super.initAttributes(attrs);
  }

  protected void doEnd(String name)
  {
    // Each branch expects m_Delegate to still be the delegate doStart created for the same element
    // name, and casts its object to that field's type.
    if (name.equals("group-source"))
          m_GanttTaskType.setGroup((ControlSource)m_Delegate.getObject());
    else if (name.equals("task-source"))
          m_GanttTaskType.setTask((ControlSource)m_Delegate.getObject());
    else if (name.equals("start-source"))
          m_GanttTaskType.setStart((ControlSource)m_Delegate.getObject());
    else if (name.equals("end-source"))
          m_GanttTaskType.setEnd((ControlSource)m_Delegate.getObject());
    else if (name.equals("percent-source"))
          m_GanttTaskType.setPercent((ControlSource)m_Delegate.getObject());
    else if (name.equals("gantt-ui"))
          m_GanttTaskType.setGanttTaskUi((GanttTaskUi)m_Delegate.getObject());
    else super.doEnd(name);
  }

  /**
   * The instance returned by getObject and filled by doEnd.
   */
  protected GanttTaskType m_GanttTaskType;
  private String m_Tag;
}
