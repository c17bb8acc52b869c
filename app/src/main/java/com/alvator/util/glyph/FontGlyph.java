/*
 * Carries a font change; GlyphSizer switches its metrics on reaching one.
 */
package com.alvator.util.glyph;

import java.awt.Font;

public class FontGlyph extends Glyph
{
  public FontGlyph(Font font)
  {
    m_Font = font;
  }

  public void accept(GlyphVisitor v)
  {
    if (v.visitFontGlyph(this))
      super.accept(v);
  }

  public Font getFont()
  {
    return m_Font;
  }

  protected Font m_Font;
}
