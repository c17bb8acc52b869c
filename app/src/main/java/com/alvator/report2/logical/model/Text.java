/*
 * Holds one text run together with its font, alignment, link and orientation settings. copyAttrs
 * writes these settings to an element after the superclass attributes, and shallowCopy, copyInto
 * and copyEssentialsFrom copy them field by field. deepCopy builds a fresh Text and fills it
 * through copyInto. clip sets the height by comparing a limit with m_Ascent, so the ascent has to
 * be set first. addText builds up the content across repeated calls.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * Text element with font, alignment, link and orientation settings; m_Ascent is transient and so
 * not serialised.
 */
public class Text extends LogicalElement implements IBean

{
  public Text ()

  {
  }

  public static boolean isHidden (String property)

  {
    return (false);
  }

  public String getTagName()

  {
    return ("text");
  }

  public void loaded()

  {
    super.loaded ();
  }

  public void dispose()

  {
  }

  public void copyAttrs (Element result)

  {
    // Null string fields are left out; numbers and Yes/No flags are always written.
    if (m_FontName != null)
    {
      result.setAttribute ("Font_Name", m_FontName);
    }
    // An int has no absent state, so a font size that was never set is written as "0".
    result.setAttribute ("Font_Size", Integer.toString (m_FontSize));
    result.setAttribute ("Font_Bold", m_FontBold ? "Yes" : "No");
    result.setAttribute ("Font_Italic", m_FontItalic ? "Yes" : "No");
    if (m_FontColor != null)
    {
      result.setAttribute ("Font_Color", m_FontColor);
    }
    result.setAttribute ("Font_Underline", m_FontUnderline ? "Yes" : "No");
    result.setAttribute ("Font_Strikethrough",
                         m_FontStrikethrough ? "Yes" : "No");
    if (m_TextAlign != null)
    {
      result.setAttribute ("Text_Align", m_TextAlign);
    }
    if (m_URL != null)
    {
      result.setAttribute ("URL", m_URL);
    }
    if (m_URLDescription != null)
    {
      result.setAttribute ("URL_Description", m_URLDescription);
    }
    if (m_URLTarget != null)
    {
      result.setAttribute ("URL_Target", m_URLTarget);
    }
    // The orientation is written as a decimal int, which is 0 unless it was set.
    result.setAttribute ("Orientation", Integer.toString (m_Orientation));
    super.copyAttrs (result);
  }

  public Object shallowCopy()
    throws InstantiationException,
  IllegalAccessException

  {
    // Any field added to this class must be copied here, in copyInto and, if it is layout or font
    // state, in copyEssentialsFrom.
    Text result = (Text) super.shallowCopy ();
    result.m_FontName = m_FontName;
    result.m_FontSize = m_FontSize;
    result.m_FontBold = m_FontBold;
    result.m_FontItalic = m_FontItalic;
    result.m_FontColor = m_FontColor;
    result.m_FontUnderline = m_FontUnderline;
    result.m_FontStrikethrough = m_FontStrikethrough;
    result.m_TextAlign = m_TextAlign;
    result.m_URL = m_URL;
    result.m_URLDescription = m_URLDescription;
    result.m_URLTarget = m_URLTarget;
    result.m_Orientation = m_Orientation;
    // transient only keeps a field out of serialization, so the ascent still has to be copied by
    // hand.
    result.m_Ascent = m_Ascent;
    return (result);
  }

  /**
   * A limit above the ascent becomes the height; any limit at or below it sets the height to zero.
   */
  public void clip (int maxHeight)

  {
    // With an ascent of 200, a limit of 300 gives a height of 300, while a limit of 200 gives 0
    // because equality counts as at or below.
    if (maxHeight > m_Ascent)
    {
      m_Height = maxHeight;
    }
    else
    {
      m_Height = 0;
    }
  }

  /**
   * Copies text, font, layout and position, but not the URL fields.
   */
  public void copyEssentialsFrom (Text from)

  {
    m_Text = from.m_Text;
    m_FontName = from.m_FontName;
    m_FontSize = from.m_FontSize;
    m_FontBold = from.m_FontBold;
    m_FontItalic = from.m_FontItalic;
    m_FontColor = from.m_FontColor;
    m_FontUnderline = from.m_FontUnderline;
    m_FontStrikethrough = from.m_FontStrikethrough;
    m_TextAlign = from.m_TextAlign;
    m_Orientation = from.m_Orientation;
    // The superclass is not called, so only these inherited fields are taken from the source;
    // every other inherited state of this object is kept.
    m_KeepTogether = from.m_KeepTogether;
    m_Ascent = from.m_Ascent;
    m_Left = from.m_Left;
    m_Top = from.m_Top;
    m_Width = from.m_Width;
    m_Height = from.m_Height;
  }

  public String getFontName ()

  {
    return (m_FontName);
  }

  public void setFontName (String value)

  {
    m_FontName = value;
  }

  public int getFontSize ()

  {
    return (m_FontSize);
  }

  public void setFontSize (int value)

  {
    m_FontSize = value;
  }

  public boolean isFontBold ()

  {
    return (m_FontBold);
  }

  public void setFontBold (boolean value)

  {
    m_FontBold = value;
  }

  public boolean isFontItalic ()

  {
    return (m_FontItalic);
  }

  public void setFontItalic (boolean value)

  {
    m_FontItalic = value;
  }

  public String getFontColor ()

  {
    return (m_FontColor);
  }

  public void setFontColor (String value)

  {
    m_FontColor = value;
  }

  public boolean isFontUnderline ()

  {
    return (m_FontUnderline);
  }

  public void setFontUnderline (boolean value)

  {
    m_FontUnderline = value;
  }

  public boolean isFontStrikethrough ()

  {
    return (m_FontStrikethrough);
  }

  public void setFontStrikethrough (boolean value)

  {
    m_FontStrikethrough = value;
  }

  public String getTextAlign ()

  {
    return (m_TextAlign);
  }

  public void setTextAlign (String value)

  {
    m_TextAlign = value;
  }

  public String getURL ()

  {
    return (m_URL);
  }

  public void setURL (String value)

  {
    m_URL = value;
  }

  public String getURLDescription ()

  {
    return (m_URLDescription);
  }

  public void setURLDescription (String value)

  {
    m_URLDescription = value;
  }

  public String getURLTarget ()

  {
    return (m_URLTarget);
  }

  public void setURLTarget (String value)

  {
    m_URLTarget = value;
  }

  public int getOrientation ()

  {
    return (m_Orientation);
  }

  public void setOrientation (int value)

  {
    m_Orientation = value;
  }

  public int getAscent ()

  {
    return (m_Ascent);
  }

  public void setAscent (int value)

  {
    // clip reads this value, so the ascent has to be set before clip is called.
    m_Ascent = value;
  }

  /**
   * Appends, because SAX may deliver one text run in several calls; a null text is replaced rather
   * than joined.
   */
  public void addText (String text)

  {
    if (m_Text == null)
    {
      m_Text = text;
    }
    else
    {
      // String concatenation turns a null argument into the text "null" when content already
      // exists.
      m_Text = m_Text + text;
    }
  }

  public void setText (String text)

  {
    // After a null here, the next addText replaces the text instead of appending to it.
    m_Text = text;
  }

  public String getText ()

  {
    return (m_Text);
  }

  /**
   * Starts empty rather than null, so the first addText joins onto "".
   */
  protected String m_Text = "";

  protected String m_FontName;

  protected int m_FontSize;

  protected boolean m_FontBold;

  protected boolean m_FontItalic;

  protected String m_FontColor;

  protected boolean m_FontUnderline;

  protected boolean m_FontStrikethrough;

  protected String m_TextAlign;

  protected String m_URL;

  protected String m_URLDescription;

  protected String m_URLTarget;

  protected int m_Orientation;

  /**
   * After deserialization this is 0, so clip then keeps any positive limit as the height.
   */
  protected transient int m_Ascent;

  public Text deepCopy ()

  {
    Text result = new Text ();
    copyInto (result);
    return (result);
  }

  /**
   * Unlike shallowCopy, this also copies m_Text.
   */
  protected void copyInto (Text into)

  {
    // The superclass state is copied first, and then the fields of this class.
    super.copyInto (into);
    into.m_FontName = m_FontName;
    into.m_FontSize = m_FontSize;
    into.m_FontBold = m_FontBold;
    into.m_FontItalic = m_FontItalic;
    into.m_FontColor = m_FontColor;
    into.m_FontUnderline = m_FontUnderline;
    into.m_FontStrikethrough = m_FontStrikethrough;
    into.m_TextAlign = m_TextAlign;
    into.m_URL = m_URL;
    into.m_URLDescription = m_URLDescription;
    into.m_URLTarget = m_URLTarget;
    into.m_Orientation = m_Orientation;
    into.m_Ascent = m_Ascent;
    // Both objects share the same String, but it cannot change, so a later addText on either one
    // builds a new string and leaves the other alone.
    into.m_Text = m_Text;
  }
}
