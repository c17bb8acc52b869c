/*
 * Writes a Position as a single SAX element with no children. The pos, anchor and pivot attributes
 * appear only when set, and the angle is always written. What it writes reads back through
 * PositionSAX, with missing strings returning as null.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PositionSAXOut implements IBeanSAXOut {
  public PositionSAXOut() {
  }

  public String getTagName() {
    return "position";
  }

  public void output(ISAXOut output,IBean ibean) {
    Position bean = (Position)ibean;
    AttributesImpl attributes = new AttributesImpl();
    buildAttributes(bean,attributes);
    output.startElement(ibean.getTagName(),attributes);
    outputChild(output,bean);
    outputChildren(output,bean);
    output.endElement(ibean.getTagName());
  }

  public void output(ISAXOut saxout,IBean ibean,String sTagName) {
    Position bean = (Position)ibean;
    AttributesImpl attribs = new AttributesImpl();
    buildAttributes(bean,attribs);
    saxout.startElement(sTagName,attribs);
    outputChild(saxout,bean);
    outputChildren(saxout,bean);
    saxout.endElement(sTagName);
  }

  /**
   * The angle is written as a plain integer, so a value first read as "3pt" (60) is written back
   * as "60", not in "pt" form.
   */
  public void buildAttributes(Position bean,AttributesImpl attribs) {
       String temp = bean.getPosition();
       if (temp != null) attribs.
      	 addAttribute("", "pos", "pos", "CDATA", temp);
       temp = bean.getAnchor();
       if (temp != null) attribs.
      	 addAttribute("", "anchor", "anchor", "CDATA", temp );
       temp = bean.getPivot();
       if (temp != null) attribs.
      	 addAttribute("", "pivot", "pivot", "CDATA", temp );
       attribs.
      	 addAttribute("", "angle", "angle", "CDATA",
      		Integer.toString(bean.getAngle()));
  }

  /**
   * Position has no child elements, so both child hooks are left empty.
   */
  public void outputChild(ISAXOut output,Position bean) {
  }

  public void outputChildren(ISAXOut output,Position bean) {
  }
}
