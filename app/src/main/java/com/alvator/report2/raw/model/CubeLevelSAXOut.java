/*
 * Writes a CubeLevel as an element whose attributes are its seven fields, in the same order
 * copyAttrs uses; CubeLevelSAX reads the same names back.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CubeLevelSAXOut
  implements IBeanSAXOut
{
  public CubeLevelSAXOut() { }

  public String getTagName()
  {
    return "cube-level";
  }

  /**
   * The bean must be a CubeLevel. The element name comes from the bean here, while the other
   * overload takes it from the caller.
   */
  public void output(ISAXOut out, IBean object)
  {
    CubeLevel bean = (CubeLevel) object;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(bean, atts);
    out.startElement(object.getTagName(), atts);
    outputChild(out, bean);
    outputChildren(out, bean);
    out.endElement(object.getTagName());
  }

   public void output(ISAXOut out, IBean object, String tag)
  {
    CubeLevel bean = (CubeLevel) object;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(bean, atts);
    out.startElement(tag, atts);
    outputChild(out, bean);
    outputChildren(out, bean);
    out.endElement(tag);
  }

  /**
   * Null strings are left out, so a level whose sort is null is written without sort and reads
   * back with sort null, not the Ascending default.
   */
  public void buildAttributes(CubeLevel bean, AttributesImpl atts)
  {
    { // name (property 1)
      String property = "name";
      String tmpValue = bean.getName();
      if (tmpValue != null)
        atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // sort (property 2)
    {
      String property = "sort";
      String tmpValue = bean.getSort();
      if (tmpValue != null)
        atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // group-on (property 3)
    {
      String property = "group-on";
      String tmpValue = bean.getGroupOn();
      if (tmpValue != null)
        atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // group-data (property 4)
    {
      String property = "group-data";
      String tmpValue = bean.getGroupData();
      if (tmpValue != null)
        atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // derived-field (property 5)
    {
      String property = "derived-field";
      String tmpValue = bean.getDerivedField();
      if (tmpValue != null)
        atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // hide-totals (property 6)
    {
      String property = "hide-totals";
      // Always present as Yes or No, which CubeLevelSAX maps back exactly: Yes to true, No to
      // false.
      String tmpValue = bean.isHideTotals() ? "Yes" : "No";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // total-title (property 7)
    {
      String property = "total-title";
      String tmpValue = bean.getTotalTitle();
      if (tmpValue != null)
        atts.addAttribute("", property, property, "CDATA", tmpValue);
    }
  }

  /**
   * Level elements get no child content; both hooks are empty, so the element closes right after
   * it opens with its attributes.
   */
  public void outputChild(ISAXOut out, CubeLevel bean)
  {
  }

  public void outputChildren(ISAXOut out, CubeLevel bean)
  {
  }
}
