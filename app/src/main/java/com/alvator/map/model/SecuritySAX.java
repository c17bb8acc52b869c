/*
 * Builds a Security bean while SAX parses a security element. The constructor creates an empty
 * bean, and getObject hands it back once parsing is done. doStart sends the first start of its own
 * tag to initAttributes; every other start goes to the base delegate.
 */
package com.alvator.map.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

/**
 * This is the Security SAX Delegate.
 */
public class SecuritySAX
extends BasicSAXDelegate {
  public SecuritySAX() {
    this("security");
  }

  /**
   * @param p_tag       the tag for the Security element
   */
  public SecuritySAX(String p_tag) {
    m_Tag = p_tag;
    setSecurity(new Security());
  }

  /**
   * Tag for this element.
   */
  public String getTag() {
    return m_Tag;
  }

  /**
   * Set the Security.
   */
  protected void setSecurity(Security p_security) {
    m_Security = p_security;
  }

  /**
   * Return Security Object.
   */
  public Object getObject() {
    return m_Security;
  }

  protected void doStart(String p_name, Attributes p_attrs) {
    // Attributes are read only while the inherited flag is unset; after that, even a tag with the
    // same name goes to the base handler.
    if (!m_AttributesInitialized && p_name.equals(m_Tag)) {
      initAttributes(p_attrs);
    }
    else {
      super.doStart(p_name, p_attrs);
    }
  }

  protected void initAttributes(Attributes p_attrs) {
    String str;
    // A missing attribute keeps the default false, and any value other than the exact "Yes" (for
    // example "yes") sets false.
    if ((str = p_attrs.getValue("encrypted")) != null) {
      m_Security.setEncrypted("Yes".equals(str));
    }
    // The password and name are set even when absent, so a missing attribute yields null.
    m_Security.setPassword(p_attrs.getValue("password"));
    if ((str = p_attrs.getValue("read-only")) != null) {
      m_Security.setReadOnly("Yes".equals(str));
    }
    if ((str = p_attrs.getValue("hide-internals")) != null) {
      m_Security.setHideInternals("Yes".equals(str));
    }
    m_Security.setName(p_attrs.getValue("name"));

    super.initAttributes(p_attrs);
  }

  protected void doEnd(String p_name) {
    super.doEnd(p_name);
  }

  protected Security m_Security;

  private String m_Tag;
}
