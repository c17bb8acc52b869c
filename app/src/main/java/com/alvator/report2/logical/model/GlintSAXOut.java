/*
 * Writes a Glint as one SAX element: Image_Resolution and the inherited attributes, then the
 * inherited child, then the byte array as a "bytes" child that GlintSAX reads back, then the
 * inherited children. The two output methods differ only in whether the element name comes from
 * the object or from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class GlintSAXOut extends LogicalElementSAXOut
{
  public String getTagName()
  {
    return "glint";
  }

  public void output(ISAXOut out, IBean obj)
  {
    Glint glint = (Glint) obj;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(glint, attrs);
    out.startElement(obj.getTagName(), attrs);
    outputChild(out, glint);
    outputChildren(out, glint);
    out.endElement(obj.getTagName());
  }

  public void output(ISAXOut out, IBean obj, String tagname)
  {
    Glint glint = (Glint) obj;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(glint, attrs);
    out.startElement(tagname, attrs);
    outputChild(out, glint);
    outputChildren(out, glint);
    out.endElement(tagname);
  }

  public void buildAttributes(Glint obj, AttributesImpl attrs)
  {
    // Always written, even when 0, as a plain integer, so a value read in as "12pt" is written
    // back as "240".
    attrs.addAttribute("", "Image_Resolution", "Image_Resolution", "CDATA", Integer.toString(obj.getImageResolution()));
    super.buildAttributes(obj, attrs);
  }

  public void outputChild(ISAXOut out, Glint obj)
  {
    super.outputChild(out, obj);
    out.output(obj.getByteArray(), "bytes");
  }

  public void outputChildren(ISAXOut out, Glint obj)
  {
    super.outputChildren(out, obj);
  }
}
