/*
 * Builds a MapElement while parsing a map element. The opening tag's attributes fill the bean, and
 * a nested script element is parsed by a ScriptSAX delegate and attached when it closes.
 * Everything else goes to RawElementSAX.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class MapElementSAX extends RawElementSAX
{
  protected MapElement m_MapElement;

  private String m_Tag = "map";

  public MapElementSAX() {
    this("map");
  }

  public MapElementSAX(String tag)
  {
    m_Tag = tag;
    MapElement mapElement = new MapElement();
    setMapElement(mapElement);
  }

  public String getTag()
  {
    return m_Tag;
  }

  /**
   * Registers the same bean with the base class, so inherited attribute handling fills this same
   * object.
   */
  protected void setMapElement(MapElement v) {
    m_MapElement = v;
    setRawElement(v);
  }

  public Object getObject()
  {
    return m_MapElement;
  }

  protected void doStart(String name, Attributes attrs) {
    // Attributes are read only from the first matching start tag while they are still
    // uninitialized.
    if ((!m_AttributesInitialized) && (name.equals(m_Tag)))
      initAttributes(attrs);
    else if (name.equals("script"))
      m_Delegate = new ScriptSAX("script");
    else
      super.doStart(name, attrs);
  }

  protected void initAttributes(Attributes attrs)
  {
    m_MapElement.setMapFile(attrs.getValue("map"));
    m_MapElement.setDataKey(attrs.getValue("data-key"));
    m_MapElement.setDataColumn(attrs.getValue("data-column"));
    m_MapElement.setDataSource(attrs.getValue("datasource"));
    m_MapElement.setDataRange(attrs.getValue("datarange"));
    super.initAttributes(attrs);
  }

  protected void doEnd(String name) {
    // This takes the result from the delegate that doStart created for script.
    if (name.equals("script"))
      m_MapElement.setScript((Script)m_Delegate.getObject());
    else
      super.doEnd(name);
  }
}
