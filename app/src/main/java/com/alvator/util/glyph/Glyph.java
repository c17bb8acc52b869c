/*
 * Base node of a doubly linked glyph list that carries a size. accept hands the visitor down the
 * m_Next chain after a subclass has handled its own visit, so a visit returning false ends the
 * walk there.
 */
package com.alvator.util.glyph;

import java.awt.Dimension;

public class Glyph
{

  public Dimension getDimension()
  {
    return m_Dimension;
  }

  public void accept(GlyphVisitor v)
  {
    if (m_Next != null)
      m_Next.accept(v);
  }

  public Glyph getNext()
  {
    return m_Next;
  }

  public Glyph getPrev()
  {
    return m_Prev;
  }

  /**
   * glyph must be non-null; this is linked between glyph and its former predecessor.
   */
  public void addBefore(Glyph glyph)
  {
    m_Prev = glyph.m_Prev;
    if (m_Prev != null)
      m_Prev.m_Next = this;
    m_Next = glyph;
    m_Next.m_Prev = this;
  }

  public void addAfter(Glyph glyph)
  {
    assert(glyph != null);
    m_Next = glyph.m_Next;
    if (m_Next != null)
    {
      assert(m_Next.m_Prev != null);
      m_Next.m_Prev = this;
    }
    m_Prev = glyph;
    m_Prev.m_Next = this;
  }

  /**
   * Unlinks the neighbours but keeps this glyph's own links, so a walk currently at it still
   * reaches the next glyph; GlyphStripper depends on this.
   */
  public void remove()
  {
    if (m_Prev != null)
      m_Prev.m_Next = m_Next;
    if (m_Next != null)
      m_Next.m_Prev = m_Prev;
  }

  protected void setDimension(Dimension dimension)
  {
    m_Dimension = dimension;
  }

  protected void setDimension(int width, int height)
  {
    m_Dimension.width  = width;
    m_Dimension.height = height;
  }

  protected Glyph m_Prev;
  protected Glyph m_Next;
  protected Dimension m_Dimension = new Dimension(0, 0);
}
