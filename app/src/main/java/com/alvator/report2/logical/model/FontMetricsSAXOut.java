/*
 * Writes a FontMetrics bean as a SAX element whose attributes hold its four integer metrics as
 * decimal text. The element gets no content, because both child hooks write nothing. The
 * two-argument output names the element from the bean, and the three-argument one from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class FontMetricsSAXOut implements IBeanSAXOut {
  public String getTagName() {
    return "fontmetrics";
  }

  public void output(ISAXOut out, IBean object) {
    FontMetrics obj = (FontMetrics) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    out.startElement(object.getTagName(), attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(object.getTagName());
  }

  public void output(ISAXOut out, IBean object, String tagName) {
    FontMetrics obj = (FontMetrics) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    out.startElement(tagName, attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(tagName);
  }

  public void buildAttributes(FontMetrics obj, AttributesImpl attrs) {
    String attrName;
    attrName="Height";
    // Each value is written as plain decimal text, for example a height of 240 becomes "240". The
    // AWT metrics object gets no attribute.
    attrs.addAttribute("", attrName, attrName, "CDATA",Integer.toString(obj.getHeight()));
    attrName="Leading";
    attrs.addAttribute("", attrName, attrName, "CDATA",Integer.toString(obj.getLeading()));
    attrName="Ascent";
    attrs.addAttribute("", attrName, attrName, "CDATA",Integer.toString(obj.getAscent()));
    attrName="Descent";
    attrs.addAttribute("", attrName, attrName, "CDATA",Integer.toString(obj.getDescent()));

  }

  /**
   * Writes nothing, so the end tag follows the start tag directly.
   */
  public void outputChild(ISAXOut out, FontMetrics obj) {
  }

  public void outputChildren(ISAXOut out, FontMetrics obj) {
  }


}
