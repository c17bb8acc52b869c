/*
 * Writes a RectHolder as one SAX element whose left, top, width and height attributes appear only
 * for values stored locally, followed by the superclass attributes. Output follows the same order
 * as the other writers: build the attributes, start the element, write outputChild then
 * outputChildren, and end the element.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class RectHolderSAXOut extends BasicRawElementHolderSAXOut
{   
   /**
    * Constructor
    */
   public RectHolderSAXOut() 
   {
      super();
   }
   
   public String getTagName()
   {
      return "rect-holder";
   }
   
   /**
    *    Standard implementation of the ISAXOut interface.
    * Outputs a element.
    * Children will be outputted recursively.
    */
   public void output(ISAXOut out, IBean bean)
   {
      // The cast requires a RectHolder and fails with a ClassCastException for any other bean.
      RectHolder bn = (RectHolder)bean;
      AttributesImpl attributes = new AttributesImpl();
      buildAttributes(bn, attributes);
      out.startElement(bean.getTagName(), attributes);
      outputChild(out, bn);
      outputChildren(out, bn);
      out.endElement(bean.getTagName());
   }

    /**
    *    Standard implementation of the ISAXOut interface.
    * Outputs a element.
    * Children will be outputted recursively.
    */
   public void output(ISAXOut out, IBean bean,String tagName)
   {
      RectHolder bn = (RectHolder)bean;
      AttributesImpl attributes = new AttributesImpl();
      buildAttributes(bn, attributes);
      out.startElement(tagName, attributes);
      outputChild(out, bn);
      outputChildren(out, bn);
      out.endElement(tagName);
   }

   /**
    * Values are read with getLocalPropertyValue and not the getters, so style defaults are not
    * written out. For example, a width set to 1440 produces width="1440", while a null width
    * produces no attribute at all.
    */
   public void buildAttributes(RectHolder bn, AttributesImpl attributes)
   {
      Integer intValue;
      
      String attributeName_left = "left";
      // "+ 1 - 1" leaves the offset itself, which is the global index of left. The next three
      // reads use offsets 2, 3 and 4.
      intValue = (Integer)bn.getLocalPropertyValue(RectHolder.getIndexOffset() + 1 - 1);
      if (intValue != null) {
         attributes.addAttribute("", attributeName_left, attributeName_left, "CDATA", intValue.toString());
      }

      String attributeName_top = "top";
      intValue = (Integer)bn.getLocalPropertyValue(RectHolder.getIndexOffset() + 2 - 1);
      if (intValue != null) {
         attributes.addAttribute("", attributeName_top, attributeName_top, "CDATA", intValue.toString());
      }
      
      String attributeName_width = "width";
      intValue = (Integer)bn.getLocalPropertyValue(RectHolder.getIndexOffset() + 3 - 1);
      if (intValue != null) {
         attributes.addAttribute("", attributeName_width, attributeName_width, "CDATA", intValue.toString());
      }
      
      String attributeName_height = "height";
      intValue = (Integer)bn.getLocalPropertyValue(RectHolder.getIndexOffset() + 4 - 1);
      if (intValue != null) {
         attributes.addAttribute("", attributeName_height, attributeName_height, "CDATA", intValue.toString());
      }
      
      // The superclass attributes are appended after the four rectangle attributes.
      super.buildAttributes(bn, attributes);
   }
   
   /**
    * Passes straight to the superclass, with a RectHolder-typed signature that subclasses can
    * extend.
    */
   public void outputChild(ISAXOut out, RectHolder bn)
   {
      super.outputChild(out, bn);
   }
   
   public void outputChildren(ISAXOut out, RectHolder bn)
   {
      super.outputChildren(out, bn);
   }
}
