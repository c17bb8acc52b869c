/*
 * Writes a CubeHeader as a SAX element whose attributes come from the header's local property
 * slots, followed by child output and the item list. Each output call builds a fresh attribute set
 * with buildAttributes, opens the element, writes outputChild and then outputChildren content, and
 * closes the same tag. Attribute building and child output both defer to RawModelElementSAXOut
 * after their own work. So the header's 22 own attributes come before whatever the parent adds,
 * and the parent's child output comes before the items.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class CubeHeaderSAXOut
  extends RawModelElementSAXOut
{
  public CubeHeaderSAXOut() { }

  public String getTagName()
  {
    // Tag this writer reports for itself; output(out, object) opens the element with the bean's
    // own getTagName instead, so the two are read separately.
    return "cube-header";
  }

  /**
   * Uses the bean's own tag name, and the bean must be a CubeHeader or the cast throws
   * ClassCastException. Attributes are built before startElement because SAX takes them with the
   * start event.
   */
  public void output(ISAXOut out, IBean object)
  {
    CubeHeader bean = (CubeHeader) object;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(bean, atts);
    out.startElement(object.getTagName(), atts);
    outputChild(out, bean);
    outputChildren(out, bean);
    out.endElement(object.getTagName());
  }

   /**
    * Same sequence as the other output, but opens and closes the tag the caller gives, so one
    * header can be written under a different element name.
    */
   public void output(ISAXOut out, IBean object, String tag)
  {
    CubeHeader bean = (CubeHeader) object;
    AttributesImpl atts = new AttributesImpl();
    buildAttributes(bean, atts);
    out.startElement(tag, atts);
    outputChild(out, bean);
    outputChildren(out, bean);
    out.endElement(tag);
  }

  /**
   * Reads the 22 local property slots in order and adds one CDATA attribute for each non-null
   * value; a null slot leaves that attribute out. Property n sits at slot getIndexOffset() + n -
   * 1, so with an offset of 5, text-align reads slot 5 and title reads slot 26. Each slot must
   * hold the type its cast expects: String for text properties, Integer for sizes and paddings,
   * Boolean for flags.
   */
  public void buildAttributes(CubeHeader bean, AttributesImpl atts)
  {
    String tmpValue;
    { // text-align (property 1)
      tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 1 - 1);
      if (tmpValue != null)
      {
        String property = "text-align";
        atts.addAttribute("", property, property, "CDATA", tmpValue);
      }
    } // font-name (property 2)
    tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 2 - 1);
    if (tmpValue != null)
    {
      String property = "font-name";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // font-size (property 3)
    {
      String property = "font-size";
      // Integer values are written with toString, so a font size of 12 becomes the text 12.
      Object tmpObject = (Integer) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 3 - 1);
      if (tmpObject != null)
        atts.addAttribute("", property, property, "CDATA", tmpObject.toString());
    } // font-bold (property 4)
    {
      String property = "font-bold";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 4 - 1);
      if (tmpObject != null)
      {
        // Flags are written as Yes or No, not true or false. A stored Boolean.FALSE still produces
        // an attribute; only null leaves it out.
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // font-italic (property 5)
    {
      String property = "font-italic";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 5 - 1);
      if (tmpObject != null)
      {
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // font-color (property 6)
    tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 6 - 1);
    if (tmpValue != null)
    {
      String property = "font-color";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // font-underline (property 7)
    {
      String property = "font-underline";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 7 - 1);
      if (tmpObject != null)
      {
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // font-strikethrough (property 8)
    {
      String property = "font-strikethrough";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 8 - 1);
      if (tmpObject != null)
      {
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // background-top-left (property 9)
    // Background corner values are plain strings and are written unchanged; nothing here checks
    // their format.
    tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 9 - 1);
    if (tmpValue != null)
    {
      String property = "background-top-left";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // background-bottom-right (property 10)
    tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 10 - 1);
    if (tmpValue != null)
    {
      String property = "background-bottom-right";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // padding-left (property 11)
    {
      String property = "padding-left";
      Object tmpObject = (Integer) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 11 - 1);
      if (tmpObject != null)
        atts.addAttribute("", property, property, "CDATA", tmpObject.toString());
    } // padding-right (property 12)
    {
      String property = "padding-right";
      Object tmpObject = (Integer) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 12 - 1);
      if (tmpObject != null)
        atts.addAttribute("", property, property, "CDATA", tmpObject.toString());
    } // padding-top (property 13)
    {
      String property = "padding-top";
      Object tmpObject = (Integer) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 13 - 1);
      if (tmpObject != null)
        atts.addAttribute("", property, property, "CDATA", tmpObject.toString());
    } // padding-bottom (property 14)
    {
      String property = "padding-bottom";
      Object tmpObject = (Integer) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 14 - 1);
      if (tmpObject != null)
        atts.addAttribute("", property, property, "CDATA", tmpObject.toString());
    } // border-style (property 15)
    // Border style is a string slot, while the four border side flags below are Booleans, each
    // written as Yes or No independently of the style.
    tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 15 - 1);
    if (tmpValue != null)
    {
      String property = "border-style";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // border-width (property 16)
    {
      String property = "border-width";
      Object tmpObject = (Integer) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 16 - 1);
      if (tmpObject != null)
        atts.addAttribute("", property, property, "CDATA", tmpObject.toString());
    } // border-color (property 17)
    tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 17 - 1);
    if (tmpValue != null)
    {
      String property = "border-color";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    } // border-left (property 18)
    {
      String property = "border-left";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 18 - 1);
      if (tmpObject != null)
      {
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // border-right (property 19)
    {
      String property = "border-right";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 19 - 1);
      if (tmpObject != null)
      {
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // border-top (property 20)
    {
      String property = "border-top";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 20 - 1);
      if (tmpObject != null)
      {
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // border-bottom (property 21)
    {
      String property = "border-bottom";
      Object tmpObject = (Boolean) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 21 - 1);
      if (tmpObject != null)
      {
        String tmpValue2 = ((Boolean) tmpObject).booleanValue() ? "Yes" : "No";
        atts.addAttribute("", property, property, "CDATA", tmpValue2);
      }
    } // title (property 22)
    tmpValue = (String) bean.getLocalPropertyValue(CubeHeader.getIndexOffset() + 22 - 1);
    if (tmpValue != null)
    {
      String property = "title";
      atts.addAttribute("", property, property, "CDATA", tmpValue);
    }
    // Called last, so attributes added by RawModelElementSAXOut follow the 22 header attributes in
    // the attribute list.
    super.buildAttributes(bean, atts);
  }

  /**
   * Adds no header-specific child content; the call goes straight to RawModelElementSAXOut.
   */
  public void outputChild(ISAXOut out, CubeHeader bean)
  {
    super.outputChild(out, bean);
  }

  /**
   * Parent child content is written first. Then each item from the header's item iterator is
   * handed to ISAXOut, so items appear after the parent output and before the closing tag.
   */
  public void outputChildren(ISAXOut out, CubeHeader bean)
  {
    super.outputChildren(out, bean);
    out.output(bean.getItemIterator());
  }
}
