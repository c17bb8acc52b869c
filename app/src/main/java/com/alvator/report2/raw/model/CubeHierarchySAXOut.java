/*
 * Writes a CubeHierarchy as an element with an optional name attribute and one child element per
 * level, taken from the level iterator in list order; CubeHierarchySAX reads the same shape back.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CubeHierarchySAXOut
  implements IBeanSAXOut
{
  public CubeHierarchySAXOut() { }

  public String getTagName()
  {
    return "cube-hierarchy";
  }

  public void output(ISAXOut out, IBean object)
  {
    CubeHierarchy bean = (CubeHierarchy) object;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(bean, atts);
    out.startElement(object.getTagName(), atts);
    outputChild(out, bean);
    outputChildren(out, bean);
    out.endElement(object.getTagName());
  }

   public void output(ISAXOut out, IBean object, String tag)
  {
    CubeHierarchy bean = (CubeHierarchy) object;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(bean, atts);
    out.startElement(tag, atts);
    outputChild(out, bean);
    outputChildren(out, bean);
    out.endElement(tag);
  }

  public void buildAttributes(CubeHierarchy bean, AttributesImpl atts)
  {
    { // name (property 1)
      String property = "name";
      String tmpValue = bean.getName();
      // A null name is left out rather than written empty, so reading it back gives null again.
      if (tmpValue != null)
        atts.addAttribute("", property, property, "CDATA", tmpValue);
    }
  }

  /**
   * Writes nothing; all nested content comes from outputChildren.
   */
  public void outputChild(ISAXOut out, CubeHierarchy bean)
  {
  }

  public void outputChildren(ISAXOut out, CubeHierarchy bean)
  {
    out.output(bean.getLevelIterator());
  }
}
