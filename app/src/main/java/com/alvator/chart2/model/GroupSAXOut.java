/*
 * Writes a Group as a single element carrying only attributes. outputChild and outputChildren are
 * empty, so the element has no content. Each of key, sort, group and operation is added only when
 * non-null. When GroupSAX reads, a missing attribute gives null from getValue, so an omitted field
 * returns as null rather than the constructor's defaults.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 *  GroupSAXOut implements ISAXOut for Group object.
 *
 */
public class GroupSAXOut implements IBeanSAXOut
{
  public String getTagName()
  {
    return "Group";
  }


  public void output(ISAXOut out, IBean bean)
  {
    Group group = (Group) bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(group, attrs);
    out.startElement(bean.getTagName(), attrs);
    outputChild(out, group);
    outputChildren(out, group);
    out.endElement(bean.getTagName());
  }

  public void output(ISAXOut out, IBean bean, String tag)
  {
    Group group = (Group) bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(group, attrs);
    out.startElement(tag, attrs);
    outputChild(out, group);
    outputChildren(out, group);
    out.endElement(tag);
  }

  public void buildAttributes(Group that, AttributesImpl attrs)
  {
    // One Object variable is reused for each null check, and toString turns the held value into
    // the attribute text.
    Object value = null;
    if ((value = that.getKey()) != null)
      attrs.addAttribute("", "key", "key", "CDATA", value.toString());
    if ((value = that.getSort()) != null)
      attrs.addAttribute("", "sort", "sort", "CDATA", value.toString());
    if ((value = that.getGroup()) != null)
      attrs.addAttribute("", "group", "group", "CDATA", value.toString());
    if ((value = that.getOperation()) != null)
      attrs.addAttribute("", "operation", "operation", "CDATA", value.toString());
  }

  /**
   * Empty because a Group has no child elements.
   */
  public void outputChild(ISAXOut out, Group that)
  {
  }

  public void outputChildren(ISAXOut out, Group that)
  {
  }

}
