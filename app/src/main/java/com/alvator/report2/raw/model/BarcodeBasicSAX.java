/*
 * Reads a barcode-basic XML element into a new BarcodeBasic object while SAX parsing, and passes
 * every other start and end event to the BasicSAXDelegate base class. The target object is created
 * in the constructor. The first start of the configured tag copies its attributes. getObject then
 * hands the filled object to the caller that created this delegate, as BarcodeSAX does when the
 * element ends.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class BarcodeBasicSAX extends BasicSAXDelegate
{
  public BarcodeBasicSAX()
  {
    // The default tag is the same name BarcodeBasicSAXOut writes, so written output parses back
    // with this delegate.
    this("type-barcode-basic");
  }

  public BarcodeBasicSAX(String tag)
  {
    m_Tag = tag;
    // The object exists before any event arrives, so getObject returns an empty BarcodeBasic even
    // if the tag never appears.
    setBarcodeBasic(new BarcodeBasic());
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setBarcodeBasic(BarcodeBasic bcb)
  {
    m_BarcodeBasic = bcb;
  }

  @Override
  public Object getObject()
  {
    return m_BarcodeBasic;
  }

  @Override
  protected void doStart(String name, Attributes attributes)
  {
    // Attributes are read only once, on the first matching start; a later start of the same name,
    // once m_AttributesInitialized is true, goes to the superclass.
    if (!m_AttributesInitialized && name.equals(m_Tag))
    {
      initAttributes(attributes);
    }
    else
    {
      // everything else is handled by super class
      super.doStart(name, attributes);
    }
  }

  @Override
  protected void initAttributes(Attributes attributes)
  {
    String v;
    v = attributes.getValue("height");
    if (v != null)
    {
      // An absent attribute leaves the field unset; non-numeric text such as "12px" makes
      // Integer.valueOf throw NumberFormatException.
      m_BarcodeBasic.setHeight(Integer.valueOf(v));
    }

    v = attributes.getValue("bar-width");
    if (v != null)
    {
      m_BarcodeBasic.setBarWidth(Integer.valueOf(v));
    }

    v = attributes.getValue("barcode-angle");
    if (v != null)
    {
      m_BarcodeBasic.setBarcodeAngle(Double.valueOf(v));
    }

    v = attributes.getValue("check-digit");
    if (v != null)
    {
      // Only the exact text "Yes" gives TRUE; "yes" or "true" give FALSE.
      m_BarcodeBasic.setCheckDigit("Yes".equals(v) ? Boolean.TRUE : Boolean.FALSE);
    }

    v = attributes.getValue("show-text");
    if (v != null)
    {
      m_BarcodeBasic.setShowText("Yes".equals(v) ? Boolean.TRUE : Boolean.FALSE);
    }    
    
    super.initAttributes(attributes);
  }

  @Override
  protected void doEnd(String name)
  {
    // all other end
    super.doEnd(name);
  }

  private String                                  m_Tag;
  protected BarcodeBasic                          m_BarcodeBasic;
}
