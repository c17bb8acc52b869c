package com.alvator.map.model;

import org.xml.sax.Attributes;

/**
 * This is the Shapefile SAX Delegate.
 */
public class ShapefileSAX
extends MapSourceSAX {
  public ShapefileSAX() {
    this("shapefile");
  }

  /**
   * @param p_tag       the tag for the Shapefile element
   */
  public ShapefileSAX(String p_tag) {
    m_Tag = p_tag;
    setShapefile(new Shapefile());
  }

  /**
   * Tag for this element.
   */
  public String getTag() {
    return m_Tag;
  }

  /**
   * Set the Shapefile.
   */
  protected void setShapefile(Shapefile p_shapefile) {
    m_Shapefile = p_shapefile;
    // Registers the same object with MapSourceSAX, so base attributes land on this Shapefile.
    setMapSource(p_shapefile);
  }

  /**
   * Return Shapefile Object.
   */
  public Object getObject() {
    return m_Shapefile;
  }

  protected void doStart(String p_name, Attributes p_attrs) {
    if (!m_AttributesInitialized && p_name.equals(m_Tag)) {
      initAttributes(p_attrs);
    }
    else {
      super.doStart(p_name, p_attrs);
    }
  }

  protected void initAttributes(Attributes p_attrs) {
    // An absent shp-url gives null. It is set before super so the base attributes are read
    // afterwards.
    m_Shapefile.setSHP(p_attrs.getValue("shp-url"));

    super.initAttributes(p_attrs);
  }

  protected void doEnd(String p_name) {
    super.doEnd(p_name);
  }

  protected Shapefile m_Shapefile;

  private String m_Tag;
}
