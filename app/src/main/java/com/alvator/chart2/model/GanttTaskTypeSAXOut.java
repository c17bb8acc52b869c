/*
 * Writes a GanttTaskType as one SAX element: attributes first, then child elements from
 * outputChild, then outputChildren, inside a single start/end pair. The two output overloads
 * differ only in the element name, taken from the bean or given by the caller. No attributes of
 * its own are added beyond the parent's.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 *  GanttTaskTypeSAXOut implements ISAXOut for GanttTaskType object.
 *
 */
public class GanttTaskTypeSAXOut extends ChartTypeSAXOut
{
  public String getTagName()
  {
    return "gantt";
  }


  public void output(ISAXOut out, IBean bean)
  {
    GanttTaskType ganttTaskType = (GanttTaskType) bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(ganttTaskType, attrs);
    // The attributes must be complete here, since they are passed along with the start element.
    out.startElement(bean.getTagName(), attrs);
    outputChild(out, ganttTaskType);
    outputChildren(out, ganttTaskType);
    out.endElement(bean.getTagName());
  }

  public void output(ISAXOut out, IBean bean, String tag)
  {
    GanttTaskType ganttTaskType = (GanttTaskType) bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(ganttTaskType, attrs);
    out.startElement(tag, attrs);
    outputChild(out, ganttTaskType);
    outputChildren(out, ganttTaskType);
    out.endElement(tag);
  }

  public void buildAttributes(GanttTaskType that, AttributesImpl attrs)
  {
    super.buildAttributes(that, attrs);
  }

  public void outputChild(ISAXOut out, GanttTaskType that)
  {
    super.outputChild(out, that);

    // These child names match the ones GanttTaskTypeSAX checks when reading, so renaming one side
    // alone breaks reading back saved output.
    out.output(that.getGroup(), "group-source");
    out.output(that.getTask(), "task-source");
    out.output(that.getStart(), "start-source");
    out.output(that.getEnd(), "end-source");
    out.output(that.getPercent(), "percent-source");
    out.output(that.getGanttTaskUi(), "gantt-ui");
  }

  public void outputChildren(ISAXOut out, GanttTaskType that)
  {
    super.outputChildren(out, that);
  }

}
