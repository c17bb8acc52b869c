/*
 * Writes a Fragment bean as a SAX element using only the attributes and child output of the
 * LogicalElementHolder writer. The order is attributes, start tag, child, children, end tag.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class FragmentSAXOut extends LogicalElementHolderSAXOut {
  public String getTagName() {
    return "fragment";
  }

  public void output(ISAXOut out, IBean object) {
    Fragment obj = (Fragment) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    out.startElement(object.getTagName(), attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(object.getTagName());
  }

  /**
   * Takes the same path as the two-argument form, but the caller chooses the element name, so a
   * Fragment can be written under another tag.
   */
  public void output(ISAXOut out, IBean object, String tagName) {
    Fragment obj = (Fragment) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    out.startElement(tagName, attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(tagName);
  }

  public void buildAttributes(Fragment obj, AttributesImpl attrs) {
    super.buildAttributes(obj, attrs);
  }

  public void outputChild(ISAXOut out, Fragment obj) {
    super.outputChild(out, obj);
  }

  /**
   * The holder's children are written through the superclass, between the start and end tags.
   */
  public void outputChildren(ISAXOut out, Fragment obj) {
    super.outputChildren(out, obj);
  }


}
