/*
 * Builds a Title bean from a SAX title element. The attributes on its own start tag set the
 * location. Character data is appended to the title text until a nested font element starts. A
 * font element gets its own FontSAX delegate, and its Font replaces the title's default Font when
 * that element ends.
 */
package com.alvator.map.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is the Title SAX Delegate.
 */
public class TitleSAX
extends BasicSAXDelegate {
  public TitleSAX() {
    this("title");
  }

  /**
   * @param p_tag       the tag for the Title element
   */
  public TitleSAX(String p_tag) {
    m_Tag = p_tag;
    setTitle(new Title());
  }

  /**
   * Tag for this element.
   */
  public String getTag() {
    return m_Tag;
  }

  /**
   * Set the Title.
   */
  protected void setTitle(Title p_title) {
    m_Title = p_title;
  }

  /**
   * Return Title Object.
   */
  public Object getObject() {
    return m_Title;
  }

  public void characters (char[] p_ch, int p_start, int p_length)
  throws SAXException {
    // SAX may deliver one text run in several calls, so addText concatenates the pieces. While a
    // delegate is set, the text goes to it instead.
    if (m_Delegate != null) {
      m_Delegate.characters(p_ch, p_start, p_length);
    } else {
      m_Title.addText(new String(p_ch, p_start, p_length));
    }
  }

  protected void doStart(String p_name, Attributes p_attrs) {
    if (!m_AttributesInitialized && p_name.equals(m_Tag)) {
      initAttributes(p_attrs);
    }
    else
      if (p_name.equals("font")) {
        // The new delegate is kept in m_Delegate, which both characters and doEnd rely on.
        m_Delegate = new FontSAX("font");
      }
      else {
        super.doStart(p_name, p_attrs);
      }
  }

  protected void initAttributes(Attributes p_attrs) {
    m_Title.setLocation(p_attrs.getValue("location"));

    super.initAttributes(p_attrs);
  }

  protected void doEnd(String p_name) {
    if (p_name.equals("font")) {
      // Relies on doStart having set m_Delegate for this font element; the parsed Font replaces
      // the one made by the Title constructor.
      m_Title.setFont((Font)m_Delegate.getObject());
    }
    else {
      super.doEnd(p_name);
    }
  }

  protected Title m_Title;

  private String m_Tag;
}
