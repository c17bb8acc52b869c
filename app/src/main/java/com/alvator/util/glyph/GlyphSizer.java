/*
 * Visitor that assigns widths and heights to character and space glyphs from the current font
 * metrics of a Graphics. Each FontGlyph met on the walk sets that font on the Graphics and
 * refreshes the metrics. Later glyphs therefore measure in the new font, and the caller's Graphics
 * keeps the last font. Other glyphs are not resized, and every visit returns true.
 */
package com.alvator.util.glyph;

import java.awt.FontMetrics;
import java.awt.Graphics;

public class GlyphSizer implements GlyphVisitor
{
  public GlyphSizer(Graphics g)
  {
    m_Graphics    = g;
    m_FontMetrics = g.getFontMetrics();
    m_Height      = m_FontMetrics.getHeight();
    m_SpaceWidth  = m_FontMetrics.stringWidth(" ");
  }

  public boolean visitCharGlyph(CharGlyph g)
  {
    // Width is at least 5, so a character measuring 3 pixels gets 5; the height is the font's line
    // height.
    g.setDimension(Math.max(5, m_FontMetrics.stringWidth(new StringBuffer(1).append(g.getChar()).toString())), m_Height);
    return true;
  }

  public boolean visitSpaceGlyph(SpaceGlyph g)
  {
    g.setDimension(m_SpaceWidth, m_Height);
    return true;
  }

  public boolean visitColorGlyph(ColorGlyph g)
  {
    return true;
  }

  public boolean visitCRGlyph(CRGlyph g)
  {
    return true;
  }

  public boolean visitHardCRGlyph(HardCRGlyph g)
  {
    return true;
  }

  public boolean visitPageBreakGlyph(PageBreakGlyph g)
  {
    return true;
  }

  public boolean visitColumnBreakGlyph(ColumnBreakGlyph g)
  {
    return true;
  }

  public boolean visitSoftEndGlyph(SoftEndGlyph g)
  {
    return true;
  }

  public boolean visitFontGlyph(FontGlyph g)
  {
    m_Graphics.setFont(g.getFont());
    m_FontMetrics = m_Graphics.getFontMetrics();
    m_Height      = m_FontMetrics.getHeight();
    m_SpaceWidth  = m_FontMetrics.stringWidth(" ");
    return true;
  }

  public boolean visitSelectOnGlyph(SelectOnGlyph g)
  {
    return true;
  }

  public boolean visitSelectOffGlyph(SelectOffGlyph g)
  {
    return true;
  }

  public boolean visitEndGlyph(EndGlyph g)
  {
    return true;
  }

  Graphics m_Graphics;
  FontMetrics m_FontMetrics;
  int m_Height;
  int m_SpaceWidth;
}
