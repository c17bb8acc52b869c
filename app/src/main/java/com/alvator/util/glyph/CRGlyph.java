/*
 * Line-start glyph that can report how tall the following line is.
 */
package com.alvator.util.glyph;

import java.awt.Dimension;

public class CRGlyph extends Glyph
{
  public void accept(GlyphVisitor v)
  {
    if (v.visitCRGlyph(this))
      super.accept(v);
  }

  public int getNextLineHeight()
  {
    int nextLineHeight = 0;
    // Stops at the next CRGlyph, subclasses included, or at the list end; heights 10, 14 and 12
    // give 14.
    for (Glyph g = m_Next; g != null && !(g instanceof CRGlyph); g = g.m_Next)
    {
      Dimension d = g.getDimension();
      if (d.height > nextLineHeight)
        nextLineHeight = d.height;
    }
    return nextLineHeight;
  }
}
