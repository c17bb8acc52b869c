/*
 * Writes a PieType as a SAX element. It builds the two flag attributes plus the ChartType
 * attributes and opens the element. It then writes the key source, value sources and PieUi under
 * the names that PieTypeSAX recognises, and closes the element. The two output methods differ only
 * in whether the bean's tag or a caller-given tag names the element.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PieTypeSAXOut extends ChartTypeSAXOut {
  @Override
  public String getTagName() {
    return "pie";
  }
  @Override
  public void output(ISAXOut sout, IBean bean) {
    PieType pieType = (PieType)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(pieType, attrs);
    sout.startElement(bean.getTagName(), attrs);
    outputChild(sout, pieType);
    outputChildren(sout, pieType);
    sout.endElement(bean.getTagName());
  }
  @Override
  public void output(ISAXOut sout, IBean bean, String tag) {
    PieType pieType = (PieType)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(pieType, attrs);
    sout.startElement(tag, attrs);
    outputChild(sout, pieType);
    outputChildren(sout, pieType);
    sout.endElement(tag);
  }
  /**
   * Both flags are always written, so PieTypeSAX restores them exactly; this class adds its own
   * attributes before those of the base class.
   */
  public void buildAttributes(PieType pieType, AttributesImpl attrs) {
      {
        boolean attr = pieType.isInverted();
        attrs.addAttribute("", "inverted", "inverted", "CDATA", attr ? ("Yes") : ("No"));
      }
      {
        boolean attr = pieType.isRetainKeyOrder();
        attrs.addAttribute("", "retain-key-order", "retain-key-order", "CDATA", attr ? ("Yes") : ("No"));
      }
    super.buildAttributes(pieType, attrs);
  }
  public void outputChild(ISAXOut sout, PieType pieType) {
    // Base-class children come first, then the three children in a fixed order; their element
    // names must stay equal to the names PieTypeSAX checks in doStart and doEnd.
    super.outputChild(sout, pieType);
    sout.output(pieType.getKeySource(), "key-source");
    sout.output(pieType.getValueSource(), "value-sources");
    sout.output(pieType.getPieUi(), "pie-ui");
  }
  public void outputChildren(ISAXOut sout, PieType pieType) {
    // PieType adds no repeated children of its own, so this only passes the call to the base
    // class.
    super.outputChildren(sout, pieType);
  }
}
