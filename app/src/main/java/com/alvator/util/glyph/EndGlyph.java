/*
 * Terminates each list GlyphBuilder creates, so its visit normally runs last.
 */
package com.alvator.util.glyph;

public class EndGlyph extends Glyph
{
  public void accept(GlyphVisitor v)
  {
    if (v.visitEndGlyph(this))
      super.accept(v);
  }
}
