package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

/**
 * This is the Title Bean.
 */
public class Title
implements IBean {
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Title.class);

  protected static void logError(String p_message) {
    m_Log.error(p_message);
  }

  protected static void logError(String p_message, Throwable p_t) {
    m_Log.error(p_message, p_t);
  }

  protected static void logInfo(String p_message) {
    m_Log.info(p_message);
  }

  public static boolean isHidden(String p_name) {
    return false;
  }

  /**
   * Constructor.
   */
  public Title() {
    // A new title always has location "None", a fresh Font, and empty text.
    m_Location = "None";
    m_Font = new Font();
  }

  /**
   * Return tag name
   */
  public String getTagName() {
    return "title";
  }

  /**
   * invoked after bean is loaded into memory.
   */
  public void loaded() {
    m_IsLoaded = true;
    if (m_Font != null) {
      m_Font.loaded();
    }
  }

  /**
   * Invoked when bean is going to be removed from memory.
   */
  public void dispose() {
    // After dispose the font is null, so getFont returns null and loaded skips it.
    if (m_Font != null) {
      if (m_Font != null) {
        m_Font.dispose();
      }
      m_Font = null;
    }
  }

  /**
   * Copy my attributes into given element.
   */
  public void copyAttrs(Element p_elm) {
    if (m_Location != null) {
      p_elm.setAttribute("location", m_Location);
    }
  }

  /**
   * Return shallow copy of me.
   */
  public Object shallowCopy()
  throws InstantiationException, IllegalAccessException {
    // Copies only the location; font and text stay at the constructor defaults.
    Title cp = (Title)getClass().newInstance();
    cp.m_Location = m_Location;
    return cp;
  }

  /*
   *---- Title methods
   */
  public Font getFont() {
    return m_Font;
  }
  public void setFont(Font p_font) {
    m_Font = p_font;
  }
  public String getLocation() {
    return m_Location;
  }
  public void setLocation(String p_location) {
    m_Location = p_location;
  }
  public void addText(String p_text) {
    // Appends because SAX may deliver one text run across several characters calls. A null start
    // is treated as empty.
    if (m_Text == null) {
      m_Text = p_text;
    }
    else {
      m_Text += p_text;
    }
  }
  public void setText(String p_text) {
    m_Text = p_text;
  }
  public String getText() {
    return m_Text;
  }


  /**
   * Return a deep copy of me.
   */
  public Title deepCopy() {
    Title cp = new Title();
    copyInto(cp);
    return cp;
  }

  /**
   * Copy myself into given Title.
   */
  protected void copyInto(Title p_cp) {
    p_cp.m_Location = m_Location;
    // The font is deep-copied so edits to the copy do not reach the original. With a null source
    // font, the copy keeps its constructor Font.
    if (m_Font != null) {
      p_cp.m_Font = m_Font.deepCopy();
    }
    p_cp.m_Text = m_Text;
  }


  /**
   * Am I loaded into memory ?
   */
  protected boolean m_IsLoaded;

  protected Font m_Font;
  protected String m_Location;
  protected String m_Text = "";
}
