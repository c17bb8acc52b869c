/*
 * Writes a Metadata bean as one SAX element. output builds the attributes, opens the element, runs
 * the two child hooks and then closes it. The element uses the bean's own tag name or a tag the
 * caller passes in.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class MetadataSAXOut
  implements IBeanSAXOut
{
  public String getTagName()
  {
    return "metadata";
  }

  public void output(ISAXOut out, IBean bean)
  {
    Metadata metadata = (Metadata)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(metadata, attrs);
    out.startElement(bean.getTagName(), attrs);
    outputChild(out, metadata);
    outputChildren(out, metadata);
    out.endElement(bean.getTagName());
  }

  public void output(ISAXOut out, IBean bean, String tag)
  {
    Metadata metadata = (Metadata)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(metadata, attrs);
    out.startElement(tag, attrs);
    outputChild(out, metadata);
    outputChildren(out, metadata);
    out.endElement(tag);
  }

  public void buildAttributes(Metadata o, AttributesImpl attrs)
  {
    String name = "version";
    // version is always written as its decimal text, so 3 becomes "3". location is added only when
    // it is not null.
    attrs.addAttribute("", name, name, "CDATA", Integer.toString(o.getVersion()));
    String sValue = o.getLocation();
    if (sValue != null)
    {
      name = "location";
      attrs.addAttribute("", name, name, "CDATA", sValue);
    }
  }

  /**
   * Both child hooks are empty here, so the element carries attributes and no content.
   */
  public void outputChild(ISAXOut out, Metadata o)
  {
  }

  public void outputChildren(ISAXOut out, Metadata o)
  {
  }
}
