/*
 * Writes a Painter as one SAX element. It gathers the non-null fields into an attribute list and
 * opens the element. It then calls two child hooks, which are empty here, and closes the element.
 * The two output methods differ only in the element name: the bean's own tag name in one, a tag
 * given by the caller in the other.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PainterSAXOut implements IBeanSAXOut {
  @Override
  public String getTagName() {
    return "painter";
  }
  @Override
  public void output(ISAXOut sout, IBean bean) {
    // A bean that is not a Painter makes this cast throw ClassCastException before anything is
    // written.
    Painter painter = (Painter)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(painter, attrs);
    sout.startElement(bean.getTagName(), attrs);
    outputChild(sout, painter);
    outputChildren(sout, painter);
    sout.endElement(bean.getTagName());
  }
  @Override
  public void output(ISAXOut sout, IBean bean, String tag) {
    Painter painter = (Painter)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(painter, attrs);
    sout.startElement(tag, attrs);
    outputChild(sout, painter);
    outputChildren(sout, painter);
    sout.endElement(tag);
  }
  /**
   * Null fields are left out, so a round trip through PainterSAX brings pattern and color back as
   * null, but a null enabled flag comes back as the default true.
   */
  public void buildAttributes(Painter painter, AttributesImpl attrs) {
      {
        String attr = painter.getPattern();
        if (attr != null) {
          attrs.addAttribute("", "pattern", "pattern", "CDATA", attr);
        }
      }
      {
        String attr = painter.getColor();
        if (attr != null) {
          attrs.addAttribute("", "color", "color", "CDATA", attr);
        }
      }
      {
        Boolean attr = painter.isEnabled();
        if (attr != null) {
          attrs.addAttribute("", "enabled", "enabled", "CDATA", attr ? ("Yes") : ("No"));
        }
      }
  }
  /**
   * Both hooks write nothing; they exist so the output sequence matches the other writers, which
   * put nested elements here.
   */
  public void outputChild(ISAXOut sout, Painter painter) {
  }
  public void outputChildren(ISAXOut sout, Painter painter) {
  }
}
