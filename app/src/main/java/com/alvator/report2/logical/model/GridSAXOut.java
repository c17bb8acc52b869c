/*
 * Writes a Grid as one SAX element: grid attributes first, then Text's, with child output left to
 * TextSAXOut. The two output methods differ only in whether the element name comes from the object
 * or from the caller.
 */
package com.alvator.report2.logical.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class GridSAXOut extends TextSAXOut
{
  public String getTagName()
  {
    return "grid";
  }

  public void output(ISAXOut out, IBean obj)
  {
    Grid grid = (Grid) obj;
    // A fresh AttributesImpl per call keeps one element's attributes from carrying over to the
    // next.
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(grid, attrs);
    out.startElement(obj.getTagName(), attrs);
    outputChild(out, grid);
    outputChildren(out, grid);
    out.endElement(obj.getTagName());
  }

  public void output(ISAXOut out, IBean obj, String tagname)
  {
    Grid grid = (Grid) obj;
    AttributesImpl attrs = new AttributesImpl();
    buildAttributes(grid, attrs);
    out.startElement(tagname, attrs);
    outputChild(out, grid);
    outputChildren(out, grid);
    out.endElement(tagname);
  }

  /**
   * Null strings are skipped; flags are always written as "Yes" or "No" and numbers as plain
   * decimals, so GridSAX takes its first parse path on reread, e.g. a height stored as 300 from
   * "15pt" is written as "300" and read back as 300.
   */
  public void buildAttributes(Grid obj, AttributesImpl attrs)
  {
    String val;
    if((val = obj.getWritingMode()) != null)
      attrs.addAttribute("", "writing-mode", "writing-mode", "CDATA", val);
    if((val = obj.getGlyphOrientation()) != null)
      attrs.addAttribute("", "glyph-orientation", "glyph-orientation", "CDATA", val);
    if((val = obj.getLineGridMode()) != null)
      attrs.addAttribute("", "line-grid-mode", "line-grid-mode", "CDATA", val);
    if((val = obj.getLineGridProgression()) != null)
      attrs.addAttribute("", "line-grid-progression", "line-grid-progression", "CDATA", val);
    if((val = obj.getBoxBorderColor()) != null)
      attrs.addAttribute("", "box-color", "box-color", "CDATA", val);
    attrs.addAttribute("", "box-border-side", "box-border-side", "CDATA", obj.isBoxBorderSide() ? "Yes" : "No");
    attrs.addAttribute("", "box-border-top", "box-border-top", "CDATA", obj.isBoxBorderTop() ? "Yes" : "No");
    attrs.addAttribute("", "box-border-bottom", "box-border-bottom", "CDATA", obj.isBoxBorderBottom() ? "Yes" : "No");
    attrs.addAttribute("", "box-border-height", "box-border-height", "CDATA", Integer.toString(obj.getBoxBorderHeight()));
    attrs.addAttribute("", "char-offset-x", "char-offset-x", "CDATA", Integer.toString(obj.getCharacterOffsetX()));
    attrs.addAttribute("", "char-offset-y", "char-offset-y", "CDATA", Integer.toString(obj.getCharacterOffsetY()));
    super.buildAttributes(obj, attrs);
  }

  /**
   * Both child hooks add nothing beyond TextSAXOut's output.
   */
  public void outputChild(ISAXOut out, Grid obj)
  {
    super.outputChild(out, obj);
  }

  public void outputChildren(ISAXOut out, Grid obj)
  {
    super.outputChildren(out, obj);
  }
}
