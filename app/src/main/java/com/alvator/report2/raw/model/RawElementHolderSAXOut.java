/*
 * Writes a RawElementHolder to a SAX output as a single element. buildAttributes turns each
 * locally set property into an attribute, using the same names and "Yes"/"No" spelling that
 * RawElementHolderSAX reads, so the output can be parsed back. The output methods then emit the
 * start tag, the superclass-handled child, the children and the end tag, in that order. Values
 * that come only from styles or parents are not written, so when the output is read back they are
 * resolved again from the same sources.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class RawElementHolderSAXOut extends BasicRawElementHolderSAXOut
{

   public String getTagName()
   {
      return "element-holder";
   }

   /**
    * Takes the element name from the bean itself; the overload below uses the name the caller
    * passes instead.
    */
   public void output(ISAXOut out, IBean bean)
   {
      RawElementHolder elementHolder = (RawElementHolder)bean;
      AttributesImpl attrs = new AttributesImpl();
      buildAttributes(elementHolder, attrs);
      out.startElement(bean.getTagName(), attrs);
      outputChild(out, elementHolder);
      outputChildren(out, elementHolder);
      out.endElement(bean.getTagName());
   }
   public void output(ISAXOut out, IBean bean, String tagName)
   {
      RawElementHolder elementHolder = (RawElementHolder)bean;
      AttributesImpl attrs = new AttributesImpl();
      buildAttributes(elementHolder, attrs);
      out.startElement(tagName, attrs);
      outputChild(out, elementHolder);
      outputChildren(out, elementHolder);
      out.endElement(tagName);
   }

    /**
     * Reads the local fields through the protected getLocalPropertyValue, which is reachable from
     * this class because it is in the same package. Indices follow the m_IndexOffset+n-1 pattern,
     * with n as the 1-based position in RawElementHolder's name list. Null values produce no
     * attribute, and the superclass attributes are appended after these ten.
     */
    public void buildAttributes(RawElementHolder elementHolder, AttributesImpl attrs)
    {
        String value;
        String local;
        value = (String)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+1-1);
        if (value != null) {
           local = "background-color";
           attrs.addAttribute("", local, local, "CDATA", value);
        }
        value = (String)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+2-1);
        if (value != null) {
           local = "caption";
           attrs.addAttribute("", local, local, "CDATA", value);
        }
        value = (String)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+3-1);
        if (value != null) {
           local = "force-new-page";
           attrs.addAttribute("", local, local, "CDATA", value);
        }
        // From here on, value holds the attribute name rather than an attribute value.
        value = "keep-together";
        Boolean keepTogether = (Boolean)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+4-1);
        if (keepTogether != null)
           attrs.addAttribute("", value, value, "CDATA", keepTogether.booleanValue() ? "Yes" : "No");
        value = "visible";
        Boolean visible = (Boolean)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+5-1);
        if (visible != null)
           attrs.addAttribute("", value, value, "CDATA", visible.booleanValue() ? "Yes" : "No");
        value = "can-grow";
        Boolean growable = (Boolean)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+6-1);
        if (growable != null)
           attrs.addAttribute("", value, value, "CDATA", growable.booleanValue() ? "Yes" : "No");
        value = "can-shrink";
        Boolean shrinkable = (Boolean)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+7-1);
        if (shrinkable != null)
           attrs.addAttribute("", value, value, "CDATA", shrinkable.booleanValue() ? "Yes" : "No");
        value = "height";
        Integer height = (Integer)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+8-1);
        if (height != null)
           attrs.addAttribute("", value, value, "CDATA", height.toString());
        value = "padding-bottom";
        Integer paddingBottom = (Integer)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+9-1);
        if (paddingBottom != null)
           attrs.addAttribute("", value, value, "CDATA", paddingBottom.toString());
        value = (String)elementHolder.getLocalPropertyValue(RawElementHolder.getIndexOffset()+10-1);
        if (value != null) {
           local = "vertical-align";
           attrs.addAttribute("", local, local, "CDATA", value);
        }
        super.buildAttributes(elementHolder, attrs);
    }

    public void outputChild(ISAXOut out, RawElementHolder elementHolder)
    {
        super.outputChild(out, elementHolder);
    }

    public void outputChildren(ISAXOut out, RawElementHolder elementHolder)
    {
        super.outputChildren(out, elementHolder);
    }
}
