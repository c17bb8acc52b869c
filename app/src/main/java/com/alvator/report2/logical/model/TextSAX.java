/*
 * SAX handler that builds a Text element. The start tag with the configured name, "text" by
 * default, supplies font, alignment, link and orientation settings, and character data between the
 * tags is appended to the text. When a delegate handler is active, character data goes to the
 * delegate instead.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TextSAX extends LogicalElementSAX

{
  protected Text m_Text;

  private String m_Tag;

  public TextSAX ()

  {
    this ("text");
  }

  public TextSAX (String tag)

  {
    m_Tag = tag;
    setText (new Text ());
  }

  public String getTag ()

  {
    return (m_Tag);
  }

  protected void setText (Text obj)

  {
    m_Text = obj;
    setLogicalElement (m_Text);
  }

  public Object getObject ()

  {
    return (m_Text);
  }

  /**
   * SAX may split one run of text into several calls, so each chunk is appended rather than
   * replacing the text. The third argument is used as the count of characters taken from start.
   */
  public void characters (char[] ch, int start, int end)
    throws SAXException

  {
    if (m_Delegate != null)
    {
      m_Delegate.characters (ch, start, end);
    }
    else
    {
      m_Text.addText (new String (ch, start, end));
    }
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
    m_Text.setFontName (attributes.getValue ("Font_Name"));
    // Font_Size is taken as an integer as is, or as an integer with a pt suffix multiplied by 20,
    // so "10pt" gives 200; any other text yields 0.
    value = attributes.getValue ("Font_Size");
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
            m_Log.error ("Can't process FontSize : " +
                         attributes.getValue ("Font_Size"));
          }
        }
      }
      m_Text.setFontSize (number);
    }
    // Boolean flags are set only when present, and any value other than exactly Yes, including
    // yes, turns the flag off.
    value = attributes.getValue ("Font_Bold");
    if (value != null)
    {
      m_Text.setFontBold ("Yes".equals (value));
    }
    value = attributes.getValue ("Font_Italic");
    if (value != null)
    {
      m_Text.setFontItalic ("Yes".equals (value));
    }
    m_Text.setFontColor (attributes.getValue ("Font_Color"));
    value = attributes.getValue ("Font_Underline");
    if (value != null)
    {
      m_Text.setFontUnderline ("Yes".equals (value));
    }
    value = attributes.getValue ("Font_Strikethrough");
    if (value != null)
    {
      m_Text.setFontStrikethrough ("Yes".equals (value));
    }
    // String settings are always assigned, so an absent attribute sets that property to null.
    m_Text.setTextAlign (attributes.getValue ("Text_Align"));
    m_Text.setURL (attributes.getValue ("URL"));
    m_Text.setURLDescription (attributes.getValue ("URL_Description"));
    m_Text.setURLTarget (attributes.getValue ("URL_Target"));
    // Orientation goes through the same pt conversion as Font_Size, so "90" stays 90 while "90pt"
    // becomes 1800.
    value = attributes.getValue ("Orientation");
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
            m_Log.error ("Can't process Orientation : " +
                         attributes.getValue ("Orientation"));
          }
        }
      }
      m_Text.setOrientation (number);
    }
    super.initAttributes (attributes);
  }

  protected void doEnd (String local)

  {
    super.doEnd (local);
  }
}
