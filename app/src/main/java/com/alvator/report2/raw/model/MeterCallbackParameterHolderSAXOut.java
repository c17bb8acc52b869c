/*
 * Writes a MeterCallbackParameterHolder as one SAX element, using the attribute names that
 * MeterCallbackParameterHolderSAX reads. Both output methods build the attribute list first, then
 * open the element under the bean's tag or a given tag. They call the two child hooks and close
 * the element. Attribute values are fetched by slot index from the holder's local property values,
 * not through its getters.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class MeterCallbackParameterHolderSAXOut
  implements IBeanSAXOut
{
  public String getTagName()
  {
    return "meter-callback-parameter-holder";
  }

  public void output(ISAXOut out, IBean bean)
  {
    MeterCallbackParameterHolder meterCallbackParameterHolder = (MeterCallbackParameterHolder)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(meterCallbackParameterHolder, attrs);
    out.startElement(bean.getTagName(), attrs);
    outputChild(out, meterCallbackParameterHolder);
    outputChildren(out, meterCallbackParameterHolder);
    out.endElement(bean.getTagName());
  }

  public void output(ISAXOut out, IBean bean, String tag)
  {
    MeterCallbackParameterHolder meterCallbackParameterHolder = (MeterCallbackParameterHolder)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(meterCallbackParameterHolder, attrs);
    out.startElement(tag, attrs);
    outputChild(out, meterCallbackParameterHolder);
    outputChildren(out, meterCallbackParameterHolder);
    out.endElement(tag);
  }

  
 
 
  /**
   * Reads ten slots at getIndexOffset() + n - 1 for n from 1 to 10. minimum sits at the offset
   * itself and subtitle at offset + 9. The name written for each slot depends only on this
   * position, so the order must match the holder's property order. A null slot is skipped, and its
   * attribute is left out.
   */
  public void buildAttributes(MeterCallbackParameterHolder meterCallbackParameterHolder, AttributesImpl attrs)
  {
    Object oValue;

    String name = "minimum";


    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 1 - 1);

    // minimum, maximum, angle and padding are written with toString, so an Integer 45 becomes
    // "45".
    if (oValue != null)
    {
      attrs.addAttribute("", name, name, "CDATA", oValue.toString());
    }



    name = "maximum";


    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 2 - 1);

    if (oValue != null)
    {
      attrs.addAttribute("", name, name, "CDATA", oValue.toString());
    }



    // The units, display-style, legend, value-color, title and subtitle slots are cast to String.
    // A value of any other type in these slots throws ClassCastException.
    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 3 - 1);

    if (oValue != null)
    {

      name = "units";


      attrs.addAttribute("", name, name, "CDATA", (String)oValue);
    }



    name = "angle";


    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 4 - 1);

    if (oValue != null)
    {
      attrs.addAttribute("", name, name, "CDATA", oValue.toString());
    }



    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 5 - 1);

    if (oValue != null)
    {

      name = "display-style";


      attrs.addAttribute("", name, name, "CDATA", (String)oValue);
    }



    name = "padding";


    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 6 - 1);

    if (oValue != null)
    {
      attrs.addAttribute("", name, name, "CDATA", oValue.toString());
    }



    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 7 - 1);

    if (oValue != null)
    {

      name = "legend";


      attrs.addAttribute("", name, name, "CDATA", (String)oValue);
    }



    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 8 - 1);

    if (oValue != null)
    {

      name = "value-color";


      attrs.addAttribute("", name, name, "CDATA", (String)oValue);
    }



    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 9 - 1);

    if (oValue != null)
    {

      name = "title";


      attrs.addAttribute("", name, name, "CDATA", (String)oValue);
    }



    oValue = meterCallbackParameterHolder.getLocalPropertyValue(MeterCallbackParameterHolder.getIndexOffset() + 10 - 1);

    if (oValue != null)
    {

      name = "subtitle";


      attrs.addAttribute("", name, name, "CDATA", (String)oValue);
    }



  }

  /**
   * Both child hooks are empty, so the element has no content.
   */
  public void outputChild(ISAXOut out, MeterCallbackParameterHolder meterCallbackParameterHolder)
  {

  }

  public void outputChildren(ISAXOut out, MeterCallbackParameterHolder meterCallbackParameterHolder)
  {

  }
}
