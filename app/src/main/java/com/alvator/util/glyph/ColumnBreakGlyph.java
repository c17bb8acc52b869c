/*
 * Column break marker dispatching to visitColumnBreakGlyph, continuing only on true.
 */
package com.alvator.util.glyph;

class ColumnBreakGlyph extends BreakGlyph
{

  public void accept(GlyphVisitor v)
  {
    if (v.visitColumnBreakGlyph(this))
      super.accept(v);
  }
}
