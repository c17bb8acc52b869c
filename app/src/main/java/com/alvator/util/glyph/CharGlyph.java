/*
 * Holds one character whose size is written into the inherited Dimension, usually by GlyphSizer.
 */
package com.alvator.util.glyph;

public class CharGlyph extends Glyph
{
  public CharGlyph(char c)
  {
    m_Char = c;
  }

  public void accept(GlyphVisitor v)
  {
    if (v.visitCharGlyph(this))
      super.accept(v);
  }

  public char getChar()
  {
    return m_Char;
  }

  public int getWidth()
  {
    return m_Dimension.width;
  }

  public int getHeight()
  {
    return m_Dimension.height;
  }

  /**
   * Writes into the shared Dimension object, so earlier getDimension results see the change.
   */
  protected void setWidth(int width)
  {
    m_Dimension.width = width;
  }

  protected void setHeight(int height)
  {
    m_Dimension.height = height;
  }

  protected char m_Char;
}
