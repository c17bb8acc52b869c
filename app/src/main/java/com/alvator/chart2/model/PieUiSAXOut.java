/*
 * Writes a PieUi as a SAX element. It builds the attributes, opens the element, writes the Value
 * and Font children under "value" and "font", and closes it. Those names and the attribute names
 * match what PieUiSAX reads, so output can be parsed back. The two output methods differ only in
 * the element name used.
 */
package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class PieUiSAXOut extends AbstractUiSAXOut {
  @Override
  public String getTagName() {
    return "pie-ui";
  }
  @Override
  public void output(ISAXOut sout, IBean bean) {
    PieUi pieUi = (PieUi)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(pieUi, attrs);
    sout.startElement(bean.getTagName(), attrs);
    outputChild(sout, pieUi);
    outputChildren(sout, pieUi);
    sout.endElement(bean.getTagName());
  }
  @Override
  public void output(ISAXOut sout, IBean bean, String tag) {
    PieUi pieUi = (PieUi)bean;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(pieUi, attrs);
    sout.startElement(tag, attrs);
    outputChild(sout, pieUi);
    outputChildren(sout, pieUi);
    sout.endElement(tag);
  }
  /**
   * This class adds its own attributes before those of AbstractUi; null strings are left out, so
   * label format and position read back as null.
   */
  public void buildAttributes(PieUi pieUi, AttributesImpl attrs) {
      {
        String attr = pieUi.getLabelFormat();
        if (attr != null) {
          attrs.addAttribute("", "label-format", "label-format", "CDATA", attr);
        }
      }
      {
        String attr = pieUi.getLabelPosition();
        if (attr != null) {
          attrs.addAttribute("", "label-position", "label-position", "CDATA", attr);
        }
      }
      {
        int attr = pieUi.getExplodeSector();
        // Always written as a plain integer, so a sector read as "3pt" (stored as 60) is written
        // as "60" and reads back as 60.
        attrs.addAttribute("", "explode-sector", "explode-sector", "CDATA", Integer.toString(attr));
      }
      {
        float attr = pieUi.getExplodePercentage();
        // Float.toString gives text Float.parseFloat accepts, for example 12.5 becomes "12.5", so
        // the reader's unguarded parse succeeds on values written here.
        attrs.addAttribute("", "explode-percentage", "explode-percentage", "CDATA", Float.toString(attr));
      }
      {
        String attr = pieUi.getValueBackground();
        if (attr != null) {
          attrs.addAttribute("", "value-background", "value-background", "CDATA", attr);
        }
      }
    super.buildAttributes(pieUi, attrs);
  }
  public void outputChild(ISAXOut sout, PieUi pieUi) {
    // Base-class children are written first, then Value and Font in that order under the names
    // PieUiSAX expects.
    super.outputChild(sout, pieUi);
    sout.output(pieUi.getValue(), "value");
    sout.output(pieUi.getFont(), "font");
  }
  public void outputChildren(ISAXOut sout, PieUi pieUi) {
    // PieUi has no repeated children of its own, so only the base class output runs.
    super.outputChildren(sout, pieUi);
  }
}
