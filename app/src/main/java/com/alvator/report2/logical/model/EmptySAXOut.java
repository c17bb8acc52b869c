/*
 * Writes an Empty bean as a SAX element that carries only the attributes LogicalElement's writer
 * adds. The start tag, child output, children output and end tag follow in that order. The
 * two-argument output names the element from the bean, and the three-argument one from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class EmptySAXOut extends LogicalElementSAXOut {
  public String getTagName() {
    return "empty";
  }

  public void output(ISAXOut out, IBean object) {
    Empty obj = (Empty) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    // The tag comes from the bean's own getTagName, which for Empty returns "empty".
    out.startElement(object.getTagName(), attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(object.getTagName());
  }

  public void output(ISAXOut out, IBean object, String tagName) {
    Empty obj = (Empty) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    out.startElement(tagName, attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(tagName);
  }

  public void buildAttributes(Empty obj, AttributesImpl attrs) {
    super.buildAttributes(obj, attrs);
  }

  public void outputChild(ISAXOut out, Empty obj) {
    super.outputChild(out, obj);
  }

  public void outputChildren(ISAXOut out, Empty obj) {
    super.outputChildren(out, obj);
  }


}
