/*
 * Writes a Box as a SAX element. Attributes come only from locally set properties, so
 * style-derived defaults are left out and resolved again after loading. Child content comes from
 * the superclass, then the end tag closes the element.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class BoxSAXOut
   extends RectHolderSAXOut
{
   public String getTagName ()
   {
      return ("box");
   }

   /**
    * This form uses the bean's own tag name; the overload below lets the caller choose the element
    * name.
    */
   public void output (ISAXOut handler, IBean obj)
   {
      Box elem = (Box)obj;
      AttributesImpl atts = new AttributesImpl ();
      buildAttributes (elem, atts);
      handler.startElement (obj.getTagName (), atts);
      outputChild (handler, elem);
      outputChildren (handler, elem);
      handler.endElement (obj.getTagName ());
   }

   public void output (ISAXOut handler, IBean obj, String tag)
   {
      Box elem = (Box)obj;
      AttributesImpl atts = new AttributesImpl ();
      buildAttributes (elem, atts);
      handler.startElement (tag, atts);
      outputChild (handler, elem);
      outputChildren (handler, elem);
      handler.endElement (tag);
   }

   public void buildAttributes (Box master, AttributesImpl result)
   {
      String value = null;
      Boolean booleanValue = null;

      // name
      String attr = "name";
      // Box.getIndexOffset() + 1 - 1 is the name slot. The local value is read rather than
      // getName, so an unset name writes no attribute.
      value = (String) master.getLocalPropertyValue (Box.getIndexOffset () + 1 - 1);
      if (value != null)
      {
         result.addAttribute ("", attr, attr, "CDATA", value);
      }

      // visible
      attr = "visible";
      booleanValue = (Boolean) master.getLocalPropertyValue (Box.getIndexOffset () + 2 - 1);
      if (booleanValue != null)
      {
         // Booleans are written as "Yes"/"No", the spelling BoxSAX.initAttributes turns back into
         // Boolean values.
         result.addAttribute ("", attr, attr, "CDATA", (booleanValue.booleanValue () ? "Yes" : "No"));
      }

      // Keep_Together
      attr = "Keep_Together";
      booleanValue = (Boolean) master.getLocalPropertyValue (Box.getIndexOffset () + 3 - 1);
      if (booleanValue != null)
      {
         result.addAttribute ("", attr, attr, "CDATA", (booleanValue.booleanValue () ? "Yes" : "No"));
      }

      // Superclass attributes are appended after the three box attributes.
      super.buildAttributes (master, result);
   }

   public void outputChild (ISAXOut handler, Box masterElement)
   {
      super.outputChild (handler, masterElement);
   }

   public void outputChildren (ISAXOut handler, Box masterElement)
   {
      super.outputChildren (handler, masterElement);
   }
}
