/*
 * Serializes a MapElement as a SAX element. It writes attributes, then the inherited child content
 * plus the script, then closes the element, using the same attribute names MapElementSAX reads.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class MapElementSAXOut extends RawElementSAXOut
{
  public String getTagName() { return "map"; }

  public void output(ISAXOut o, IBean b)
  {
    MapElement bean = (MapElement )b;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(bean, attrs);
    o.startElement(b.getTagName(), attrs);
    outputChild(o, bean);
    outputChildren(o, bean);
    o.endElement(b.getTagName());
  }

  /**
   * This overload is the same as the one above except that the caller supplies the element tag.
   */
  public void output(ISAXOut o, IBean b, String tag)
  {
    MapElement bean = (MapElement )b;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(bean, attrs);
    o.startElement(tag, attrs);
    outputChild(o, bean);
    outputChildren(o, bean);
    o.endElement(tag);
  }

  /**
   * map, data-key and data-column come from local values only, so null or style-supplied values
   * are not written. datasource and datarange come from the getters, which return the fields
   * directly. Superclass attributes follow.
   */
  public void buildAttributes(MapElement v, AttributesImpl attrs)
  {
    { String mapFile = (String) v.getLocalPropertyValue((MapElement.getIndexOffset() + 1) - 1);
      if(mapFile != null) attrs.addAttribute("", "map", "map", "CDATA", mapFile); }
    { String dataKey = (String) v.getLocalPropertyValue((MapElement.getIndexOffset() + 2) - 1);
      if(dataKey != null) attrs.addAttribute("", "data-key", "data-key", "CDATA", dataKey); }
    { String dataColumn = (String) v.getLocalPropertyValue((MapElement.getIndexOffset() + 3) - 1);
      if(dataColumn != null) attrs.addAttribute("", "data-column", "data-column", "CDATA", dataColumn); }
    { String dataSource = v.getDataSource();
      if(dataSource != null) attrs.addAttribute("", "datasource", "datasource", "CDATA", dataSource); }
    { String dataRange = v.getDataRange();
      if(dataRange != null) attrs.addAttribute("", "datarange", "datarange", "CDATA", dataRange); }
    super.buildAttributes(v, attrs);
  }

  /**
   * The script is written after the inherited child content, under the tag "script".
   */
  public void outputChild(ISAXOut o, MapElement v)
  {
    super.outputChild(o, v);
    o.output(v.getScript(), "script");
  }

  public void outputChildren(ISAXOut o, MapElement v)
  {
    super.outputChildren(o, v);
  }
}
