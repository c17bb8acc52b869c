/*
 * Writes a BarcodeBasic bean as one SAX element whose attributes match what BarcodeBasicSAX reads
 * back. Each output call builds the attributes, opens the element, runs two child hooks and closes
 * the element. The hooks are empty here and are where subclasses add nested content. The two
 * output overloads differ only in where the element name comes from: the bean's own getTagName or
 * a tag the caller passes.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BarcodeBasicSAXOut implements IBeanSAXOut
{
  public String getTagName()
  {
    return "type-barcode-basic";
  }

  public void output(ISAXOut out, IBean obj)
  {
    BarcodeBasic bcb = (BarcodeBasic)obj;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(bcb, attrs);

    // The element name comes from the bean rather than from this class's getTagName, so a bean
    // that reports another tag is written under that tag.
    out.startElement(obj.getTagName(), attrs);
    outputChild(out, bcb);
    outputChildren(out, bcb);
    out.endElement(obj.getTagName());
  }

  public void output(ISAXOut out, IBean obj, String tag)
  {
    BarcodeBasic gd = (BarcodeBasic)obj;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(gd, attrs);

    out.startElement(tag, attrs);
    outputChild(out, gd);
    outputChildren(out, gd);
    out.endElement(tag);
  }

  public void buildAttributes(BarcodeBasic barcode, AttributesImpl attrs)
  {
    Integer intValue;
    Double doubleValue;
    Boolean b;

    String name;

    name = "height";
    intValue = barcode.getHeight();
    if (intValue != null)
    {
      // Null values are skipped, so unset properties produce no attribute and stay null when
      // parsed again. Every attribute has an empty namespace and type CDATA.
      attrs.addAttribute("", name, name, "CDATA", intValue.toString());
    }

    name = "bar-width";
    intValue = barcode.getBarWidth();
    if (intValue != null)
    {
      attrs.addAttribute("", name, name, "CDATA", intValue.toString());
    }

    name = "barcode-angle";
    doubleValue = barcode.getBarcodeAngle();
    if (doubleValue != null)
    {
      // Double.toString writes, for example, 90 as "90.0", which Double.valueOf in the parser
      // reads back unchanged.
      attrs.addAttribute("", name, name, "CDATA", doubleValue.toString());
    }
    
    name = "check-digit";
    b = barcode.isCheckDigit();
    if (b != null)
    {
      // True and false become "Yes" and "No", the only pair the parser maps back, since it treats
      // only "Yes" as true.
      attrs.addAttribute("", name, name, "CDATA", b ? "Yes" : "No");
    }

    name = "show-text";
    b = barcode.isShowText();
    if (b != null)
    {
      attrs.addAttribute("", name, name, "CDATA", b ? "Yes" : "No");
    }
  }

  /**
   * Both hooks are empty, so this class writes an element with attributes only.
   */
  public void outputChild(ISAXOut out, BarcodeBasic gd)
  {
  }

  public void outputChildren(ISAXOut out, BarcodeBasic gd)
  {
  }
}
