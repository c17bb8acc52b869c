/*
 * Has one visit method per glyph type, called by that glyph's accept. Returning true lets the walk
 * go on to the next glyph; returning false ends it at that glyph.
 */
package com.alvator.util.glyph;

public interface GlyphVisitor
{
  public boolean visitCharGlyph(CharGlyph g);

  public boolean visitSpaceGlyph(SpaceGlyph g);

  public boolean visitColorGlyph(ColorGlyph g);

  public boolean visitCRGlyph(CRGlyph g);

  public boolean visitHardCRGlyph(HardCRGlyph g);

  public boolean visitFontGlyph(FontGlyph g);

  public boolean visitSelectOnGlyph(SelectOnGlyph g);

  public boolean visitSelectOffGlyph(SelectOffGlyph g);

  public boolean visitEndGlyph(EndGlyph g);

  public boolean visitPageBreakGlyph(PageBreakGlyph g);

  public boolean visitColumnBreakGlyph(ColumnBreakGlyph g);

  public boolean visitSoftEndGlyph(SoftEndGlyph g);
}
