/*
 * Builds a Metadata bean while parsing a metadata element, reading version and location from the
 * opening tag's attributes.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class MetadataSAX extends BasicSAXDelegate
{
  protected Metadata m_Metadata;
  private String m_Tag = "metadata";

  public MetadataSAX() {
    this("metadata");
  }

  public MetadataSAX(String tag) {
    m_Tag = tag;
    Metadata metadata = new Metadata();
    setMetadata(metadata);
  }

  public String getTag()
  {
    return m_Tag;
  }

  protected void setMetadata(Metadata v) {
    m_Metadata = v;
  }

  public Object getObject()
  {
    return m_Metadata;
  }

  protected void doStart(String name, Attributes attrs) {
    if ((!m_AttributesInitialized) && (name.equals(m_Tag)))
      initAttributes(attrs);
    else
      super.doStart(name, attrs);
  }

  /**
   * If version is absent, the bean keeps its current version. "12" yields 12 and "12pt" yields
   * 240. "abc" silently yields 0, and "xpt" logs an error and also yields 0.
   */
  protected void initAttributes(Attributes attrs)
  {
    String version = attrs.getValue("version");
    if (version != null) {
      int i = 0;
      try {
        i = Integer.parseInt(version);
      }
      catch (NumberFormatException nfe) {
        // values given in points are converted to twentieths of a point
        if (version.endsWith("pt")) {
          String substr = version.substring(0, version.length() - 2).trim();
          try {
            i = Integer.parseInt(substr) * 20;
          } catch (NumberFormatException nfe1) {
            m_Log.error("Can't process Version : " + attrs.getValue("version"));
          }
        }
      }
      m_Metadata.setVersion(i);
    }
    // Location is assigned even when the attribute is missing, which sets it to null.
    m_Metadata.setLocation(attrs.getValue("location"));
    super.initAttributes(attrs);
  }

  protected void doEnd(String name) {
    super.doEnd(name);
  }
}
