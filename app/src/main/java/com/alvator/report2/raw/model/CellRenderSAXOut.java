/*
 * Writes a CellRender as one element that holds its settings as attributes. The two child hooks
 * write nothing, so the element has no content.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;
import com.alvator.ui.StandardColor;

import org.xml.sax.helpers.AttributesImpl;

public class CellRenderSAXOut implements IBeanSAXOut
{
  public String getTagName()
  {
    return "cell-render";
  }

  public void output(ISAXOut out, IBean bean)
  {
    CellRender e = (CellRender)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(e, attrs);
    // Takes the element name from the bean, "cell-render" for a plain CellRender; the overload
    // below uses a name supplied by the caller.
    out.startElement(bean.getTagName(), attrs);
    outputChild(out, e);
    outputChildren(out, e);
    out.endElement(bean.getTagName());
  }

  public void output(ISAXOut out, IBean bean, String tag)
  {
    CellRender e = (CellRender)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(e, attrs);
    out.startElement(tag, attrs);
    outputChild(out, e);
    outputChildren(out, e);
    out.endElement(tag);
  }

  /**
   * Adds attributes in a fixed order: foreground, background, icon, when, test. A color is left
   * out when getColorName returns null, and any other value is left out when it is null.
   */
  public void buildAttributes(CellRender e, AttributesImpl attrs)
  {
    String key;
    String value;
    key = "foreground";
    value = StandardColor.getColorName(e.getForeground());
    if (value != null) {
      attrs.addAttribute("", key, key, "CDATA", value);
    }
    key = "background";
    value = StandardColor.getColorName(e.getBackground());
    if (value != null) {
      attrs.addAttribute("", key, key, "CDATA", value);
    }
    value = e.getIconName();
    if (value != null) {
      key = "icon";
      attrs.addAttribute("", key, key, "CDATA", value);
    }
    value = e.getWhen();
    if (value != null) {
      key = "when";
      attrs.addAttribute("", key, key, "CDATA", value);
    }
    value = e.getTest();
    if (value != null) {
      key = "test";
      attrs.addAttribute("", key, key, "CDATA", value);
    }
  }

  /**
   * Writes nothing, so no child element is produced.
   */
  public void outputChild(ISAXOut out, CellRender e)
  {
  }

  public void outputChildren(ISAXOut out, CellRender e)
  {
  }

}
