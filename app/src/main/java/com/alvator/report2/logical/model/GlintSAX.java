/*
 * Builds a Glint from SAX events: the constructor creates it and passes it to setLogicalElement,
 * doStart reads the opening tag's attributes or starts a ByteArraySAX delegate for a "bytes"
 * child, and doEnd stores that delegate's object on the Glint as its byte array; every other
 * element goes to the inherited handler.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class GlintSAX extends LogicalElementSAX
{
    private String m_Tag;

    public GlintSAX()
    {
      this("glint");
    }

    public GlintSAX(String tag)
    {
      super();
      m_Tag = tag;
      setGlint(new Glint());
    }

    public String getTag()
    {
      return m_Tag;
    }

    protected Glint m_Glint;

    protected void setGlint(Glint glint)
    {
      m_Glint = glint;
      setLogicalElement(glint);
    }

    public Object getObject()
    {
      return m_Glint;
    }


    /**
     * Only while m_AttributesInitialized is false is an element named m_Tag read as the opening
     * tag; once it is true, a later element with the same name falls through to super.doStart.
     */
    protected void doStart(String name, Attributes attributes)
    {
      if((!m_AttributesInitialized) && name.equals(m_Tag))
        initAttributes(attributes);
      else if(name.equals("bytes"))
        m_Delegate = new ByteArraySAX("bytes");
      else super.doStart(name, attributes);
    }

    protected void initAttributes(Attributes attributes)
    { String s;
      int i = 0;
      // A plain integer is used as is; otherwise a trailing "pt" is stripped and trimmed, so
      // "12pt" or "12 pt" becomes 20 × 12 = 240, while text that fails both parses is logged and 0
      // is still stored.
      if((s = attributes.getValue("Image_Resolution")) != null)
      {
        try
        { i = Integer.parseInt(s);
        }
        catch(NumberFormatException nfe)
        { if(s.endsWith("pt"))
          { s = s.substring(0, s.length()-2).trim();
            try
            { i = 20 * Integer.parseInt(s);
            }
            catch(NumberFormatException nfe1)
            { m_Log.error("Can't process ImageResolution : " + attributes.getValue("Image_Resolution"));
            }
          }
          else m_Log.error("Can't process ImageResolution : " + attributes.getValue("Image_Resolution"));
        }
        m_Glint.setImageResolution(i);
      }
      super.initAttributes(attributes);
    }

    protected void doEnd(String name)
    {
      if(name.equals("bytes"))
        m_Glint.setByteArray((ByteArray) (m_Delegate.getObject()));
      else super.doEnd(name);
    }
 }
