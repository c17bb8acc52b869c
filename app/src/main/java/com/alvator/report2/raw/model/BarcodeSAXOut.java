/*
 * Writes a Barcode as a "barcode" element. buildAttributes reads category, type and image
 * resolution by their position in Barcode's property block, then adds the attributes from
 * RawElementSAXOut. outputChild writes the inherited child content first, then the control source
 * under the tag "control-source", then the barcode-basic settings. That order matches the nested
 * elements BarcodeSAX recognises when it reads the file.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BarcodeSAXOut extends RawElementSAXOut
{
  public String getTagName()
  {
    return "barcode";
  }

  public void output(ISAXOut out, IBean obj)
  {
    Barcode i = (Barcode)obj;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(i, attrs);

    out.startElement(obj.getTagName(), attrs);
    outputChild(out, i);
    outputChildren(out, i);
    out.endElement(obj.getTagName());
  }

  public void output(ISAXOut out, IBean obj, String tag)
  {
    Barcode i = (Barcode)obj;

    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(i, attrs);

    out.startElement(tag, attrs);
    outputChild(out, i);
    outputChildren(out, i);
    out.endElement(tag);
  }

  public void buildAttributes(Barcode barcode, AttributesImpl attrs)
  {
    String name;
    String value;

    int index;
    
    //category
    index = Barcode.getIndexOffset() + 1 -1; //needs to start with 0 index
    // Barcode's own properties start at getIndexOffset, so offset + k - 1 is the zero-based slot
    // of its k-th property. With an offset of 10, category, type, image resolution and control
    // source sit at 10, 11, 12 and 13.
    value = (String) barcode.getLocalPropertyValue(index);
    // A null local value leaves the attribute out entirely instead of writing an empty one.
    if(value != null)
    {
      name = "category";
      attrs.addAttribute("", name, name, "CDATA", value);
    }
    
    //type
    index = Barcode.getIndexOffset() + 2 -1; //needs to start with 0 index
    value = (String) barcode.getLocalPropertyValue(index);
    if(value != null)
    {
      name = "type";
      attrs.addAttribute("", name, name, "CDATA", value);
    }
    
    //image-resolution
    index = Barcode.getIndexOffset() + 3 -1; //needs to start with 0 index
    Integer iValue = (Integer) barcode.getLocalPropertyValue(index);
    if(iValue != null)
    {
      name = "image-resolution";
      // The integer is written as decimal text, which BarcodeSAX reads back with Integer.valueOf.
      attrs.addAttribute("", name, name, "CDATA", iValue.toString());
    }    
    
    // The inherited attributes are appended after the barcode's own three, so those three come
    // first in the element.
    super.buildAttributes(barcode, attrs);
  }

  public void outputChild(ISAXOut out, Barcode barcode)
  {
    // Inherited children are written before the barcode's own nested elements.
    super.outputChild(out, barcode);
    
    //control-source
    int index = Barcode.getIndexOffset() + 4 -1; //needs to start with 0 index
    IBean bean = (IBean) barcode.getLocalPropertyValue(index);
    if(bean != null)
    {
      // The explicit tag "control-source" is the name BarcodeSAX's doStart hands to
      // ControlSourceSAX. The barcode-basic bean after it is written with no name passed, so it
      // goes out under its own tag.
      out.output(bean, "control-source");
    }
    
    //barcode-basic
    out.output(barcode.getBarcodeBasic());
  }

  public void outputChildren(ISAXOut out, Barcode b)
  {
    super.outputChildren(out, b);
  }
}
