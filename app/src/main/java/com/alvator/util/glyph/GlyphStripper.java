/*
 * Visitor that removes each visited glyph that is an instance of the given class, subclasses
 * included. Removal keeps the glyph's own next link, so the walk continues past it. visitEndGlyph
 * never strips, so the list keeps its terminator.
 */
package com.alvator.util.glyph;

public class GlyphStripper implements GlyphVisitor
{
  public GlyphStripper(Class<?> c)
  {
    m_Class = c;
  }

  public boolean visitCharGlyph(CharGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitSpaceGlyph(SpaceGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitColorGlyph(ColorGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitCRGlyph(CRGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitHardCRGlyph(HardCRGlyph g)
  {
    return true;
  }

  public boolean visitFontGlyph(FontGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitSelectOnGlyph(SelectOnGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitSelectOffGlyph(SelectOffGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitEndGlyph(EndGlyph g)
  {
    return true;
  }

  public boolean visitColumnBreakGlyph(ColumnBreakGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitSoftEndGlyph(SoftEndGlyph g)
  {
    strip(g);
    return true;
  }

  public boolean visitPageBreakGlyph(PageBreakGlyph g)
  {
    strip(g);
    return true;
  }

  /**
   * isInstance matches subclasses, so CRGlyph.class also strips HardCRGlyphs reached through
   * visitCRGlyph.
   */
  protected void strip(Glyph g)
  {
    if (m_Class.isInstance(g))
      g.remove();
  }

  Class<?> m_Class;
}
