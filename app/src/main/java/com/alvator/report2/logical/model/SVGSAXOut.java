/*
 * Writes an SVG bean as a SAX element. It first makes sure the bean has a URL key and registers
 * the bean's document with the output under that key. It then emits the start tag with its
 * attributes, the superclass's child content, and the end tag. The two output methods differ only
 * in whether the tag name comes from the bean or from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class SVGSAXOut extends LogicalElementSAXOut

{
  public String getTagName()

  {
    return ("svg");
  }

  public void output (ISAXOut out, IBean bean)

  {
    SVG svg = (SVG) bean;
    String url = svg.getURL ();
    // A bean without a URL gets a fresh key from the output and keeps it, so the document is
    // registered and the URL attribute is written under the same key, and later outputs reuse that
    // key.
    if (url == null)
    {
      url = out.getKey ("SVG");
      svg.setURL (url);
    }
    out.setObject (url, svg.getDocument ());
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (svg, attrs);
    out.startElement (bean.getTagName (), attrs);
    outputChild (out, svg);
    outputChildren (out, svg);
    out.endElement (bean.getTagName ());
  }

  public void output(ISAXOut out, IBean bean, String tag)

  {
    SVG svg = (SVG) bean;
    String url = svg.getURL ();
    if (url == null)
    {
      url = out.getKey ("SVG");
      svg.setURL (url);
    }
    out.setObject (url, svg.getDocument ());
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (svg, attrs);
    out.startElement (tag, attrs);
    outputChild (out, svg);
    outputChildren (out, svg);
    out.endElement (tag);
  }

  public void buildAttributes (SVG svg, AttributesImpl result)

  {
    String value = svg.getURL ();
    if (value != null)
    {
      result.addAttribute ("", "URL", "URL", "CDATA", value);
    }
    value = svg.getBackgroundStyle ();
    if (value != null)
    {
      result.addAttribute ("", "Back_Style", "Back_Style", "CDATA", value);
    }
    value = svg.getBackgroundColor ();
    if (value != null)
    {
      result.addAttribute ("", "Back_Color", "Back_Color", "CDATA", value);
    }
    value = Integer.toString (svg.getImageResolution ());
    result.addAttribute ("", "Image_Resolution", "Image_Resolution", "CDATA",
                         value);
    super.buildAttributes (svg, result);
  }

  public void outputChild(ISAXOut out, SVG svg)

  {
    super.outputChild (out, svg);
  }

  public void outputChildren (ISAXOut out, SVG svg)

  {
    super.outputChildren (out, svg);
  }
}
