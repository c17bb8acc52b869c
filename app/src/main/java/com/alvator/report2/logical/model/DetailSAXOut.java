/*
 * Writes a Detail bean as a SAX element. The table-of-contents attributes are added ahead of those
 * from the BodyPart writer, and then the start tag, child output, children output and end tag
 * follow in that order. Both output methods share this path; one takes the element name from the
 * bean and the other from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class DetailSAXOut extends BodyPartSAXOut {
  public String getTagName() {
    return "detail";
  }

  public void output(ISAXOut out, IBean object) {
    Detail obj = (Detail) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    out.startElement(object.getTagName(), attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(object.getTagName());
  }

  public void output(ISAXOut out, IBean object, String tagName) {
    Detail obj = (Detail) object;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(obj, attrs);
    out.startElement(tagName, attrs);
    outputChild(out, obj);
    outputChildren(out, obj);
    out.endElement(tagName);
  }

  public void buildAttributes(Detail obj, AttributesImpl attrs) {
    String attrName;
    attrName="Table_of_Contents";
	// Always written, as "Yes" or "No", so DetailSAX reads back the same flag.
	attrs.addAttribute("", attrName, attrName, "CDATA",obj.isTableOfContents() ? "Yes" : "No");
	String str;
    str=obj.getTOCTitle();
    // A null title is left out rather than written as an empty value.
    if (str!=null) {
      attrName = "TOC_Title";
      attrs.addAttribute("", attrName, attrName, "CDATA", str);
    }
    attrName = "TOC_Level";
    // Written as a plain integer, so a level read from "2pt" is written back as "40".
    attrs.addAttribute("", attrName, attrName, "CDATA", Integer.toString(obj.getTOCLevel()));
    super.buildAttributes(obj, attrs);
  }

  public void outputChild(ISAXOut out, Detail obj) {
    super.outputChild(out, obj);
  }

  public void outputChildren(ISAXOut out, Detail obj) {
    super.outputChildren(out, obj);
  }


}
