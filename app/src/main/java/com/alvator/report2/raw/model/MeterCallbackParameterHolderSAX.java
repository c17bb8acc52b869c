/*
 * Fills a MeterCallbackParameterHolder from SAX parse events. The constructor creates an empty
 * holder, and doStart reads attributes from a start tag that matches the configured tag. getObject
 * then hands back the filled holder. Other start tags go to the BasicSAXDelegate base.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class MeterCallbackParameterHolderSAX
  extends BasicSAXDelegate
{
  protected MeterCallbackParameterHolder m_MeterCallbackParameterHolder;

  private String m_Tag;

  public MeterCallbackParameterHolderSAX()
  {
    this("meter-callback-parameter-holder");
  }

  public MeterCallbackParameterHolderSAX(String tag)
  {
    m_Tag = tag;
    setMeterCallbackParameterHolder(new MeterCallbackParameterHolder());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setMeterCallbackParameterHolder(MeterCallbackParameterHolder o)
  {
    m_MeterCallbackParameterHolder = o;
  }

  public Object getObject()
  {
    return m_MeterCallbackParameterHolder;
  }

  protected void doStart(String localName, Attributes attrs)
  {
    // The holder's attributes are read only while the inherited flag is false and the tag matches.
    // Every other start tag is passed to the base handler.
    if ((!m_AttributesInitialized) && (localName.equals(m_Tag)))
    {
      initAttributes(attrs);
    }
    else
    {
      super.doStart(localName, attrs);
    }
  }

  protected void initAttributes(Attributes attrs)
    
  {

    // minimum, maximum, angle and padding are parsed with Integer.valueOf only when present, so a
    // missing one leaves its setter uncalled. A non-numeric value such as "12px" throws
    // NumberFormatException.
    String sValue = attrs.getValue("minimum");

    if (sValue != null)
    {
      m_MeterCallbackParameterHolder.setMinimum(Integer.valueOf( sValue));
    }

    sValue = attrs.getValue("maximum");

    if (sValue != null)
    {
      m_MeterCallbackParameterHolder.setMaximum(Integer.valueOf( sValue));
    }

    // String attributes are passed straight through, so a missing one sets null on the holder.
    sValue = attrs.getValue("units");

    m_MeterCallbackParameterHolder.setUnits( sValue);

    sValue = attrs.getValue("angle");

    if (sValue != null)
    {
      m_MeterCallbackParameterHolder.setAngle(Integer.valueOf( sValue));
    }

    sValue = attrs.getValue("display-style");

    m_MeterCallbackParameterHolder.setDisplayStyle( sValue);

    sValue = attrs.getValue("padding");

    if (sValue != null)
    {
      m_MeterCallbackParameterHolder.setPadding(Integer.valueOf( sValue));
    }

    sValue = attrs.getValue("legend");

    m_MeterCallbackParameterHolder.setLegend( sValue);

    sValue = attrs.getValue("value-color");

    m_MeterCallbackParameterHolder.setValueColor( sValue);

    sValue = attrs.getValue("title");

    m_MeterCallbackParameterHolder.setTitle( sValue);

    sValue = attrs.getValue("subtitle");

    m_MeterCallbackParameterHolder.setSubTitle( sValue);
 

    // The base initAttributes runs last, after every holder field has been set.
    super.initAttributes(attrs);

  }

  protected void doEnd(String localName)

  {


    super.doEnd(localName);
  }

}
