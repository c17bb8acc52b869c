/*
 * Parses a table-section element from SAX events into a TableSection, letting the RectHolder
 * handler fill inherited state; setTableSection supplies the object both layers fill.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

public class TableSectionSAX extends RectHolderSAX {

  public TableSectionSAX () {
    super ();
  }

  protected void setTableSection (TableSection section) {
    m_TableSection = section;
    setRectHolder (section);
  }

  public Object getObject () {
    return (m_TableSection);
  }

  /**
   * Only the first matching start tag, before attributes are set, is read here; nested elements go
   * to the parent handler.
   */
  protected void doStart (String uri, Attributes attrs) {

    if (! m_AttributesInitialized &&
        uri.equals (m_Tag)) {
      initAttributes (attrs);
    }
    else {
      super.doStart (uri, attrs);
    }

  }

  protected void initAttributes (Attributes attrs) {
    super.initAttributes (attrs);
  }

  protected void doEnd (String uri) {
    super.doEnd (uri);
  }

  protected TableSection m_TableSection;
  private String m_Tag;

}
