/*
 * SAX handler that fills a SizableElement from the attributes of its start tag and hands
 * everything else to the superclass. The element must be set through setSizableElement before
 * attributes are read, and that call also registers it with the superclass handler.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class SizableElementSAX extends LogicalModelElementSAX

{
  protected SizableElement m_SizableElement;

  private String m_Tag;

  protected void setSizableElement (SizableElement obj)

  {
    m_SizableElement = obj;
    setLogicalModelElement (m_SizableElement);
  }

  public Object getObject ()

  {
    return (m_SizableElement);
  }

  protected void doStart (String local, Attributes attributes)

  {
    if ( (!m_AttributesInitialized) && (local.equals (m_Tag)))
    {
      initAttributes (attributes);
    }
    else
    {
      super.doStart (local, attributes);
    }
  }

  protected void initAttributes (Attributes attributes)

  {
    String value;
    // Height accepts a plain integer, or an integer followed by pt that is multiplied by 20: "12"
    // gives 12 and "12 pt" gives 240. Any other text leaves the height 0, and an error is logged
    // only for a pt value that still fails to parse.
    value = attributes.getValue ("Height");
    if (value != null)
    {
      int number = 0;
      try
      {
        number = Integer.parseInt (value);
      }
      catch (NumberFormatException e)
      {
        if (value.endsWith ("pt"))
        {
          String val = value.substring (0, value.length () - 2).trim ();
          try
          {
            number = Integer.parseInt (val) * 20;
          }
          catch (NumberFormatException e1)
          {
            m_Log.error ("Can't process Height : " +
                         attributes.getValue ("Height"));
          }
        }
      }
      m_SizableElement.setHeight (number);
    }
    value = attributes.getValue ("Keep_Together");
    if (value != null)
    {
      m_SizableElement.setKeepTogether ("Yes".equals (value));
    }
    m_SizableElement.setSplit (attributes.getValue ("Split"));
    super.initAttributes (attributes);
  }

  protected void doEnd (String local)

  {
    super.doEnd (local);
  }
}
