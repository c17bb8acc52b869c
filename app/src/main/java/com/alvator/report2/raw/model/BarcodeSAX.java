package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * Parses a barcode element, handing each known child element to its own delegate and storing that
 * delegate's result on the Barcode when the child ends.
 */
public class BarcodeSAX extends RawElementSAX
{
  public BarcodeSAX()
  {
    this("barcode");
  }

  public BarcodeSAX(String tag)
  {
    m_Tag = tag;
    setBarcode(new Barcode());
  }

  public String getTag()
  {
    return m_Tag;
  }

  /**
   * The same object is registered as the raw element so attributes handled by the super class land
   * on this Barcode too.
   */
  protected void setBarcode(Barcode b)
  {
    m_Barcode = b;
    setRawElement(b);
  }

  @Override
  public Object getObject()
  {
    return m_Barcode;
  }

  @Override
  protected void doStart(String name, Attributes attributes)
  {
    if (!m_AttributesInitialized && name.equals(m_Tag))
    {
      initAttributes(attributes);
    }
    else if (name.equals("control-source"))
    {
      // Each child delegate is created with the tag it must match, since its doStart reads
      // attributes only from a start tag equal to that name.
      m_Delegate = new ControlSourceSAX("control-source");
    }
    else if (name.equals("type-barcode-basic"))
    {
      m_Delegate = new BarcodeBasicSAX("type-barcode-basic");
    }
    else if (name.equals("type-barcode-qrcode"))
    {
      m_Delegate = new QRCodeSAX("type-barcode-qrcode");
    }
    else if (name.equals("type-barcode-pdf417"))
    {
      m_Delegate = new PDF417CodeSAX("type-barcode-pdf417");
    }    
    else if (name.equals("type-barcode-datamatrix"))
    {
      m_Delegate = new DataMatrixCodeSAX("type-barcode-datamatrix");
    }    
    else if (name.equals("type-barcode-aztec"))
    {
      m_Delegate = new AztecCodeSAX("type-barcode-aztec");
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

    // Category and type are set even when absent, so a missing attribute becomes null rather than
    // keeping an earlier value.
    m_Barcode.setCategory(attributes.getValue("category"));
    m_Barcode.setType(attributes.getValue("type"));
    
    v = attributes.getValue("image-resolution");
    if (v != null)
    {
      m_Barcode.setImageResolution(Integer.valueOf(v));
    }

    super.initAttributes(attributes);
  }

  @Override
  protected void doEnd(String name)
  {
    if (name.equals("control-source"))
    {
      // Relies on m_Delegate still being the delegate created for this child's start tag when its
      // end tag arrives.
      m_Barcode.setControlSource((ControlSource) m_Delegate.getObject());
    }
    else if (name.equals("type-barcode-basic"))
    {
      // casting here is fine since it knows the specific type BarcodeSAX delegates
      m_Barcode.setBarcodeBasic((BarcodeBasic) m_Delegate.getObject());        
    }    
    else if (name.equals("type-barcode-qrcode"))
    {
      // casting here is fine since it knows the specific type BarcodeSAX delegates
      m_Barcode.setBarcodeBasic((BarcodeBasic) m_Delegate.getObject());        
    }        
    else if (name.equals("type-barcode-pdf417"))
    {
      // casting here is fine since it knows the specific type BarcodeSAX delegates
      m_Barcode.setBarcodeBasic((BarcodeBasic) m_Delegate.getObject());        
    }            
    else if (name.equals("type-barcode-datamatrix"))
    {
      // casting here is fine since it knows the specific type BarcodeSAX delegates
      m_Barcode.setBarcodeBasic((BarcodeBasic) m_Delegate.getObject());        
    }                
    else if (name.equals("type-barcode-aztec"))
    {
      // casting here is fine since it knows the specific type BarcodeSAX delegates
      m_Barcode.setBarcodeBasic((BarcodeBasic) m_Delegate.getObject());        
    }                    
    else
    {
      // all other end
      super.doEnd(name);
    }
  }

  private String                                  m_Tag;
  protected Barcode                               m_Barcode;
}
