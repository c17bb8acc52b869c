/*
 * Writes a Line bean out as a SAX element. Either output overload builds the attribute list, opens
 * the element, lets the inherited RawElementSAXOut hooks emit child content, then closes the
 * element. buildAttributes adds the line's own attributes before the inherited ones, so they come
 * first in the list.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class LineSAXOut extends RawElementSAXOut
{
  public String getTagName() { return "line"; }

  public void output(ISAXOut o, IBean b)
  {
    Line bean = (Line )b;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(bean, attrs);
    // The two output overloads differ only in the tag. This one uses the bean's getTagName and the
    // other uses the caller's tag argument, so any change to the body has to be made in both.
    o.startElement(b.getTagName(), attrs);
    outputChild(o, bean);
    outputChildren(o, bean);
    o.endElement(b.getTagName());
  }

  public void output(ISAXOut o, IBean b, String tag)
  {
    Line bean = (Line )b;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(bean, attrs);
    o.startElement(tag, attrs);
    outputChild(o, bean);
    outputChildren(o, bean);
    o.endElement(tag);
  }

  /**
   * Optional attributes are read from the bean's local values only, by index relative to
   * Line.getIndexOffset(). A property that is null locally is left out rather than resolved, so a
   * value that comes only from a style or a default is never written.
   */
  public void buildAttributes(Line v, AttributesImpl attrs)
  {
    // The version is the constant "1", and divisor is written on every call, unlike the optional
    // properties that follow.
    attrs.addAttribute("", "version", "version", "CDATA", "1");
    attrs.addAttribute("", "divisor", "divisor", "CDATA", Integer.toString(v.getDivisor()));
    { String lineColor = (String) v.getLocalPropertyValue((Line.getIndexOffset() + 1) - 1);
      if(lineColor != null) attrs.addAttribute("", "line-color", "line-color", "CDATA", lineColor); }
    { Integer x1 = (Integer) v.getLocalPropertyValue((Line.getIndexOffset() + 2) - 1);
      if(x1 != null) attrs.addAttribute("", "x1", "x1", "CDATA", x1.toString()); }
    { Integer y1 = (Integer) v.getLocalPropertyValue((Line.getIndexOffset() + 3) - 1);
      if(y1 != null) attrs.addAttribute("", "y1", "y1", "CDATA", y1.toString()); }
    { Integer x2 = (Integer) v.getLocalPropertyValue((Line.getIndexOffset() + 4) - 1);
      if(x2 != null) attrs.addAttribute("", "x2", "x2", "CDATA", x2.toString()); }
    { Integer y2 = (Integer) v.getLocalPropertyValue((Line.getIndexOffset() + 5) - 1);
      if(y2 != null) attrs.addAttribute("", "y2", "y2", "CDATA", y2.toString()); }
    { Integer lineWidth = (Integer) v.getLocalPropertyValue((Line.getIndexOffset() + 6) - 1);
      if(lineWidth != null) attrs.addAttribute("", "line-width", "line-width", "CDATA", lineWidth.toString()); }
    { String lineStyle = (String) v.getLocalPropertyValue((Line.getIndexOffset() + 7) - 1);
      if(lineStyle != null) attrs.addAttribute("", "line-style", "line-style", "CDATA", lineStyle); }
    { String arrowStyle1 = (String) v.getLocalPropertyValue((Line.getIndexOffset() + 8) - 1);
      if(arrowStyle1 != null) attrs.addAttribute("", "arrow-style-1", "arrow-style-1", "CDATA", arrowStyle1); }
    { Integer arrowWidth1 = (Integer) v.getLocalPropertyValue((Line.getIndexOffset() + 9) - 1);
      if(arrowWidth1 != null) attrs.addAttribute("", "arrow-width-1", "arrow-width-1", "CDATA", arrowWidth1.toString()); }
    { String arrowColor1 = (String) v.getLocalPropertyValue((Line.getIndexOffset() + 10) - 1);
      if(arrowColor1 != null) attrs.addAttribute("", "arrow-color-1", "arrow-color-1", "CDATA", arrowColor1); }
    { String arrowStyle2 = (String) v.getLocalPropertyValue((Line.getIndexOffset() + 11) - 1);
      if(arrowStyle2 != null) attrs.addAttribute("", "arrow-style-2", "arrow-style-2", "CDATA", arrowStyle2); }
    { Integer arrowWidth2 = (Integer) v.getLocalPropertyValue((Line.getIndexOffset() + 12) - 1);
      if(arrowWidth2 != null) attrs.addAttribute("", "arrow-width-2", "arrow-width-2", "CDATA", arrowWidth2.toString()); }
    { String arrowColor2 = (String) v.getLocalPropertyValue((Line.getIndexOffset() + 13) - 1);
      if(arrowColor2 != null) attrs.addAttribute("", "arrow-color-2", "arrow-color-2", "CDATA", arrowColor2); }
    // Inherited attributes are appended last, after every line-specific one.
    super.buildAttributes(v, attrs);
  }

  /**
   * This only delegates to the base class, but output calls this typed hook, so it is the place to
   * add line-specific child content.
   */
  public void outputChild(ISAXOut o, Line v)
  {
    super.outputChild(o, v);
  }

  /**
   * This only delegates to the base class; output calls it after outputChild.
   */
  public void outputChildren(ISAXOut o, Line v)
  {
    super.outputChildren(o, v);
  }
}
