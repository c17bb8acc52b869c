/*
 * SAX reader for a Position. On the first matching tag it reads pos, anchor and pivot as text and
 * turns the angle attribute into an integer. All other elements and every end tag go to
 * BasicSAXDelegate.
 */
package com.alvator.chart2.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class PositionSAX extends BasicSAXDelegate {
  public PositionSAX() {
    this("position");
  }

  public PositionSAX(String tag) {
    m_Tag = tag;
    setPosition(new Position());
  }

  public String getTag() {
    return m_Tag;
  }

  protected void setPosition(Position inner) {
    m_Position = inner;
  }

  public Object getObject() {
    return m_Position;
  }

  @Override
  protected void doStart(String localName,Attributes attributes) {
    if ((!m_AttributesInitialized) && (localName.equals(m_Tag)))
      initAttributes(attributes);
    else
      super.doStart(localName,attributes);
  }

  @Override
  protected void initAttributes(Attributes attributes) {
    // Each string is stored even when the attribute is missing, so an absent attribute sets the
    // field to null.
    m_Position.setPosition(attributes.getValue("pos"));
    m_Position.setAnchor(attributes.getValue("anchor"));
    m_Position.setPivot(attributes.getValue("pivot"));

    // The angle is set only when the attribute exists. Plain integers are used as they are, for
    // example "90" gives 90. Text ending in "pt" loses the suffix and is multiplied by 20, so
    // "3pt" or "3 pt" gives 60. Unreadable text without "pt" gives 0 with no log entry. Unreadable
    // text ending in "pt" gives 0 and logs an error.
    String temp = attributes.getValue("angle");
    if (temp != null) {
        int angle = 0;
        try {
            angle = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
        	if (temp.endsWith("pt")) {
                temp = temp.substring(0, temp.length() - 2).trim();
                try {
                    angle = Integer.parseInt(temp) * 20;
                } catch (NumberFormatException e2) {
                   	m_Log.error("Can't process Angle : "+attributes.getValue("angle"));
                }
        	}
        }
        m_Position.setAngle(angle);
    }
    super.initAttributes(attributes);
  }

  @Override
  protected void doEnd(String localName) {
    super.doEnd(localName);
  }

  /**
   * The bean being filled, created by the constructor and returned by getObject.
   */
  protected Position m_Position;
  private String m_Tag;
}
