/*
 * Parses a detail element into a Detail bean. It reads the keep-with-next attribute on the first
 * start of its own tag and leaves all other elements and attributes to TOCElementHolderSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class DetailSAX extends TOCElementHolderSAX {
  public DetailSAX() {
    this("detail");
  }
  public DetailSAX(String tag) {
    m_Tag = tag;
    Detail bean = new Detail();
    setDetail(bean);
  }
  private String m_Tag;
  public String getTag() {
    return m_Tag;
  }
  protected Detail m_Detail;
  protected void setDetail(Detail value) {
    m_Detail = value;
    // Registers the same bean with TOCElementHolderSAX, so both layers fill one object.
    setTOCElementHolder(value);
  }
  public Object getObject() {
    return m_Detail;
  }
  protected void doStart(String localName, Attributes atts) {
    if (!m_AttributesInitialized && localName.equals(m_Tag)) {
      initAttributes(atts);
    } else {
      super.doStart(localName, atts);
    }
  }
  protected void initAttributes(Attributes atts) {
    String val = atts.getValue("keep-with-next");
    if (val != null) {
      // Only Yes gives true, and any other present value gives false; an absent attribute leaves
      // null, so the default is resolved later.
      m_Detail.setKeepWithNext("Yes".equals(val) ? Boolean.TRUE : Boolean.FALSE);
    }
    super.initAttributes(atts);
  }
  protected void doEnd(String localName) {
    super.doEnd(localName);
  }
}
