/*
 * Writes a PolarUi as SAX events: the attributes from AbstractUiSAXOut, the inherited children,
 * then the axis and value elements. The tag is either the bean's own or one given by the caller.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PolarUiSAXOut extends AbstractUiSAXOut {
  public PolarUiSAXOut() {
  }

  public String getTagName() {
    return "polar-ui";
  }

  public void output(ISAXOut output,IBean ibean) {
    PolarUi bean = (PolarUi)ibean;
    AttributesImpl attributes = new AttributesImpl();
    buildAttributes(bean,attributes);
    output.startElement(ibean.getTagName(),attributes);
    outputChild(output,bean);
    outputChildren(output,bean);
    output.endElement(ibean.getTagName());
  }

  /**
   * Same steps as the two-argument output, but uses the caller's tag name for both the start and
   * the end event.
   */
  public void output(ISAXOut saxout,IBean ibean,String sTagName) {
    PolarUi bean = (PolarUi)ibean;
    AttributesImpl attribs = new AttributesImpl();
    buildAttributes(bean,attribs);
    saxout.startElement(sTagName,attribs);
    outputChild(saxout,bean);
    outputChildren(saxout,bean);
    saxout.endElement(sTagName);
  }

  public void buildAttributes(PolarUi bean,AttributesImpl attribs) {
    super.buildAttributes(bean,attribs);
  }

  /**
   * Writes the superclass children first, then "axis" and "value", the names PolarUiSAX expects
   * when it reads the element back.
   */
  public void outputChild(ISAXOut output,PolarUi bean) {
    super.outputChild(output,bean);
    output.output(bean.getAxis(),"axis");
    output.output(bean.getValue(),"value");
  }

  public void outputChildren(ISAXOut output,PolarUi bean) {
    super.outputChildren(output,bean);
  }
}
