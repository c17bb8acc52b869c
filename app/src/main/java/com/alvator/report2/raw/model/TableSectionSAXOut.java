/*
 * Writes a TableSection as a SAX element. Attributes are gathered first because SAX passes them
 * with the start tag, then child and children output fill the body before the end tag.
 */
package com.alvator.report2.raw.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TableSectionSAXOut extends RectHolderSAXOut {

  public TableSectionSAXOut () {
    super ();
  }

  public String getTagName () {
    return ("table-section");
  }

  public void output (ISAXOut out, IBean bean) {
    TableSection o = (TableSection) bean;
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (o, attrs);

    out.startElement (bean.getTagName (), attrs);

    outputChild (out, o);
    outputChildren (out, o);
    out.endElement (bean.getTagName ());
  }

  /**
   * Same as the one-argument form, but uses the caller's tag for both start and end.
   */
  public void output (ISAXOut out, IBean bean, String tag) {
    TableSection o = (TableSection) bean;
    AttributesImpl attrs = new AttributesImpl ();
    buildAttributes (o, attrs);

    out.startElement (tag, attrs);

    outputChild (out, o);
    outputChildren (out, o);
    out.endElement (tag);
  }

  public void buildAttributes (TableSection o, AttributesImpl attrs) {
    super.buildAttributes (o, attrs);
  }

  public void outputChild (ISAXOut out, TableSection o) {
    super.outputChild (out, o);
  }

  public void outputChildren (ISAXOut out, TableSection o) {
    super.outputChildren (out, o);
  }

}
