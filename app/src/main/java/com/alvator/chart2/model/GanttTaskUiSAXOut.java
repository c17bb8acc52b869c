/*
 * Writes a GanttTaskUi as one SAX element. Its two gridline flags become attributes ahead of the
 * parent's. The key and value axes are written as child elements after the parent's children. The
 * two output overloads differ only in whether the element name comes from the bean or from the
 * caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 *  GanttTaskUiSAXOut implements ISAXOut for GanttTaskUi object.
 *
 */
public class GanttTaskUiSAXOut extends AbstractUiSAXOut
{
  public String getTagName()
  {
    return "gantt-ui";
  }


  public void output(ISAXOut out, IBean bean)
  {
    GanttTaskUi ganttTaskUi = (GanttTaskUi) bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(ganttTaskUi, attrs);
    out.startElement(bean.getTagName(), attrs);
    outputChild(out, ganttTaskUi);
    outputChildren(out, ganttTaskUi);
    out.endElement(bean.getTagName());
  }

  public void output(ISAXOut out, IBean bean, String tag)
  {
    GanttTaskUi ganttTaskUi = (GanttTaskUi) bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(ganttTaskUi, attrs);
    out.startElement(tag, attrs);
    outputChild(out, ganttTaskUi);
    outputChildren(out, ganttTaskUi);
    out.endElement(tag);
  }

  public void buildAttributes(GanttTaskUi that, AttributesImpl attrs)
  {
    // Both flags are always written, as "Yes" or "No"; GanttTaskUiSAX reads only an exact "Yes" as
    // true, so any other value comes back false.
    attrs.addAttribute("", "domain-gridlines-visible", "domain-gridlines-visible", "CDATA", (that.isDomainGridlinesVisible() ? "Yes" : "No"));
    attrs.addAttribute("", "range-gridlines-visible", "range-gridlines-visible", "CDATA", (that.isRangeGridlinesVisible() ? "Yes" : "No"));
    super.buildAttributes(that, attrs);
  }

  public void outputChild(ISAXOut out, GanttTaskUi that)
  {
    super.outputChild(out, that);

    // Names match the ones GanttTaskUiSAX.doStart checks for the two axes.
    out.output(that.getKeyAxis(), "key-axis");
    out.output(that.getValueAxis(), "value-axis");
  }

  public void outputChildren(ISAXOut out, GanttTaskUi that)
  {
    super.outputChildren(out, that);
  }

}
