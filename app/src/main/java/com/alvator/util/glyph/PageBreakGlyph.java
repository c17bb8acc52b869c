/*
 * Page break marker dispatching to visitPageBreakGlyph, continuing only on true.
 */
package com.alvator.util.glyph;

public class PageBreakGlyph extends BreakGlyph
{
  public void accept(GlyphVisitor v)
  {
    if (v.visitPageBreakGlyph(this))
      super.accept(v);
  }
}
