/*
 * Writes a Cell as an element: its own weight attribute comes first, followed by RectHolder's
 * attributes and content, through the RectHolderSAXOut hooks.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CellSAXOut extends RectHolderSAXOut
{
  public String getTagName()
  {
    return "cell";
  }

  public void output(ISAXOut out, IBean bean)
  {
    Cell e = (Cell)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(e, attrs);
    out.startElement(bean.getTagName(), attrs);
    outputChild(out, e);
    outputChildren(out, e);
    out.endElement(bean.getTagName());
  }

  public void output(ISAXOut out, IBean bean, String tag)
  {
    Cell e = (Cell)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(e, attrs);
    out.startElement(tag, attrs);
    outputChild(out, e);
    outputChildren(out, e);
    out.endElement(tag);
  }

  public void buildAttributes(Cell e, AttributesImpl attrs)
  {
    String key;
    Integer value;
    key = "weight";
    // Reads the local value rather than getWeight, so a cell with no weight set gets no weight
    // attribute. The sum is Cell.getIndexOffset(), the index of Cell.Weight.
    value = (Integer)e.getLocalPropertyValue(Cell.getIndexOffset() + 1 - 1);
    if (value != null) {
      attrs.addAttribute("", key, key, "CDATA", value.toString());
    }
    // Weight is added before the RectHolder attributes, which fixes their order in the output.
    super.buildAttributes(e, attrs);
  }

  public void outputChild(ISAXOut out, Cell e)
  {
    super.outputChild(out, e);
  }

  public void outputChildren(ISAXOut out, Cell e)
  {
    super.outputChildren(out, e);
  }

}
