package com.alvator.chart2.model;

import org.xml.sax.Attributes;

/**
 *  GanttTaskUiSAX provides SAX functionality for GanttTaskUi object.
 *
 */
public class GanttTaskUiSAX extends AbstractUiSAX
{
  /**
   *  Create a new GanttTaskUiSAX delegate using the default tag name.
   */
  public GanttTaskUiSAX()
  {
    // Must match GanttTaskUi.getTagName and the SAXOut tag for round trips.
    this("gantt-ui");
  }

  /**
   *  Create a new GanttTaskUiSAX delegate using the given tag name.
   *
   * @param tag  String that is used as the tag name for XML element.
   */
  public GanttTaskUiSAX(String tag)
  {
    m_Tag = tag;
    setGanttTaskUi(new GanttTaskUi());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setGanttTaskUi(GanttTaskUi ganttTaskUi)
  {
    m_GanttTaskUi = ganttTaskUi;
    // Registering with AbstractUiSAX lets inherited attributes and children fill the same object.
    setAbstractUi(ganttTaskUi);
  }

  public Object getObject()
  {
    return m_GanttTaskUi;
  }

  protected void doStart(String name, Attributes attrs)
  {
    // Attributes are read from the first own-tag element only; axis children get fresh AxisSAX
    // delegates.
    if (!m_AttributesInitialized && name.equals(m_Tag))
      initAttributes(attrs);
    else if (name.equals("key-axis"))
      m_Delegate = new AxisSAX("key-axis");
    else if (name.equals("value-axis"))
      m_Delegate = new AxisSAX("value-axis");
    else
      super.doStart(name, attrs);
  }

  protected void initAttributes(Attributes attrs)
  {
    String attributeValue;

    // An absent attribute leaves the current value, false by default; a present one is true only
    // for exactly "Yes", so "yes" or "true" give false.
    if ((attributeValue = attrs.getValue("domain-gridlines-visible")) != null)
    {
      m_GanttTaskUi.setDomainGridlinesVisible("Yes".equals(attributeValue));
    }
;

    if ((attributeValue = attrs.getValue("range-gridlines-visible")) != null)
    {
      m_GanttTaskUi.setRangeGridlinesVisible("Yes".equals(attributeValue));
    }
;
    super.initAttributes(attrs);
  }

  protected void doEnd(String name)
  {
    // The delegate created for the matching start tag is cast to Axis here.
    if (name.equals("key-axis"))
          m_GanttTaskUi.setKeyAxis((Axis)m_Delegate.getObject());
    else if (name.equals("value-axis"))
          m_GanttTaskUi.setValueAxis((Axis)m_Delegate.getObject());
    else super.doEnd(name);
  }

  protected GanttTaskUi m_GanttTaskUi;

  private String m_Tag;
}
