/*
 * Carries a color change in the glyph list; visitors see it through visitColorGlyph.
 */
package com.alvator.util.glyph;

import java.awt.Color;

public class ColorGlyph extends Glyph
{
  public ColorGlyph(Color color)
  {
    m_Color = color;
  }

  public void accept(GlyphVisitor v)
  {
    if (v.visitColorGlyph(this))
      super.accept(v);
  }

  public Color getColor()
  {
    return m_Color;
  }

  protected Color m_Color;
}
