/*
 * Writes a PolarType as SAX events: the start tag with its attributes, the inherited children,
 * then key-source, value-sources and polar-ui. The two output methods differ only in where the
 * element name comes from. The names match the ones that PolarTypeSAX reads.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PolarTypeSAXOut extends ChartTypeSAXOut {
  public String getTagName() {
    return "polar";
  }

  /**
   * Uses the bean's own tag name, which is "polar", for both the start and the end event.
   */
  public void output(ISAXOut output,IBean ibean) {
    PolarType bean = (PolarType)ibean;
    AttributesImpl attributes = new AttributesImpl();
    buildAttributes(bean,attributes);
    output.startElement(ibean.getTagName(),attributes);
    outputChild(output,bean);
    outputChildren(output,bean);
    output.endElement(ibean.getTagName());
  }

  /**
   * Writes the same content under a tag chosen by the caller, for when a polar type sits under
   * another element name.
   */
  public void output(ISAXOut saxout,IBean ibean,String sTagName) {
    PolarType bean = (PolarType)ibean;
    AttributesImpl attribs = new AttributesImpl();
    buildAttributes(bean,attribs);
    saxout.startElement(sTagName,attribs);
    outputChild(saxout,bean);
    outputChildren(saxout,bean);
    saxout.endElement(sTagName);
  }

  public void buildAttributes(PolarType bean,AttributesImpl attribs) {
    String name = "retain-key-order";
    // The attribute is always added, even when it is false, so a written file always states the
    // flag. The superclass attributes follow it.
    attribs.addAttribute("",name,name,"CDATA",(bean.isRetainKeyOrder() ? "Yes" : "No"));
    super.buildAttributes(bean,attribs);
  }

  /**
   * The inherited children come first, then the three polar parts in a fixed order. The parts are
   * passed on even when null, and ISAXOut decides how to handle that.
   */
  public void outputChild(ISAXOut output,PolarType bean) {
    super.outputChild(output,bean);
    output.output(bean.getKeySource(),"key-source");
    output.output(bean.getValueSource(),"value-sources");
    output.output(bean.getPolarUi(),"polar-ui");
  }

  public void outputChildren(ISAXOut output,PolarType bean) {
    super.outputChildren(output,bean);
  }
}
