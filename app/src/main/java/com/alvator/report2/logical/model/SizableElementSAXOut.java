/*
 * Writes a SizableElement as one SAX element. buildAttributes collects its attributes, the
 * superclass writes the child content, and the element is closed with the same tag it opened with,
 * taken either from the bean or from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SizableElementSAXOut extends LogicalModelElementSAXOut

{
  public String getTagName()

  {
    return ("element");
  }

  public void output (ISAXOut out, IBean bean)

  {
    SizableElement obj = (SizableElement) bean;
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (obj, attrs);
    out.startElement (bean.getTagName (), attrs);
    outputChild (out, obj);
    outputChildren (out, obj);
    out.endElement (bean.getTagName ());
  }

  public void output(ISAXOut out, IBean bean, String tag)

  {
    SizableElement obj = (SizableElement) bean;
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (obj, attrs);
    out.startElement (tag, attrs);
    outputChild (out, obj);
    outputChildren (out, obj);
    out.endElement (tag);
  }

  public void buildAttributes (SizableElement obj, AttributesImpl result)

  {
    String value;
    // Height and Keep_Together are written for every element, so a height of 0 or a false flag
    // still appears; Split is skipped when null. Superclass attributes are appended after these.
    value = Integer.toString (obj.getHeight ());
    result.addAttribute ("", "Height", "Height", "CDATA", value);
    value = obj.isKeepTogether () ? "Yes" : "No";
    result.addAttribute ("", "Keep_Together", "Keep_Together", "CDATA", value);
    value = obj.getSplit ();
    if (value != null)
    {
      result.addAttribute ("", "Split", "Split", "CDATA", value);
    }
    super.buildAttributes (obj, result);
  }

  public void outputChild (ISAXOut out, SizableElement bean)

  {
    super.outputChild (out, bean);
  }

  public void outputChildren (ISAXOut out, SizableElement bean)

  {
    super.outputChildren (out, bean);
  }
}
