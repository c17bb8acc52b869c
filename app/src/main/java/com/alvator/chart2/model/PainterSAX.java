/*
 * Builds a Painter while a SAX element is parsed. The delegate starts with a fresh Painter
 * carrying the constructor defaults. The first start tag whose name matches the configured tag
 * loads the attributes into it. All other start and end events go to BasicSAXDelegate, and
 * getObject hands back the finished Painter.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class PainterSAX extends BasicSAXDelegate {
  protected Painter m_Painter;
  private String m_Tag;
  public PainterSAX() {
    this("painter");
  }
  public PainterSAX(String tag) {
    m_Tag = tag;
    setPainter(new Painter());
  }
  public String getTag() {
    return m_Tag;
  }
  protected void setPainter(Painter painter) {
    m_Painter = painter;
  }
  @Override
  public Object getObject() {
    return m_Painter;
  }
  @Override
  protected void doStart(String name, Attributes attributes) {
    // Attributes are read only while m_AttributesInitialized is false and only for the configured
    // tag; any other start event goes to the base class.
    if (!m_AttributesInitialized && name.equals(m_Tag)) {
      initAttributes(attributes);
    }
    else {
      super.doStart(name, attributes);
    }
  }
  @Override
  protected void initAttributes(Attributes attributes) {
        // These are set unconditionally, so an element without pattern or color replaces the
        // "None" and black defaults with null.
        m_Painter.setPattern(attributes.getValue("pattern"));
        m_Painter.setColor(attributes.getValue("color"));
        {
          String val = attributes.getValue("enabled");
          // When the attribute is absent the default true stays; any value other than exactly
          // "Yes" gives false, so "yes" or "true" both read as false.
          if (val != null) {

m_Painter.setEnabled("Yes".equals(val)
? Boolean.TRUE : Boolean.FALSE);
          }
        }
    super.initAttributes(attributes);
  }
  @Override
  protected void doEnd(String name) {
    { super.doEnd(name); }
  }
}
