package com.alvator.util.glyph;

/**
 * Inserts soft breaks so that no line reaches m_Width; glyph sizes must already be set.
 */
public class GlyphWrapper implements GlyphVisitor
{
  public GlyphWrapper(int width)
  {
    m_Width = width;
  }

  public boolean visitCharGlyph(CharGlyph g)
  {
    int w = g.getDimension().width;

    // Strict less-than, so a line whose content would exactly equal the width also breaks.
    if (m_CurrentX + w < m_Width)
    {
      // current char fits into this line, so keep it
      m_CurrentX += w;
    }
    else
    {
      if (m_LastSpace == null)
      {
        // No space on this line to break at, so force a break
        // before the current character.
        (new SoftCRGlyph()).addBefore(g);
        // The forced break leaves the current character on its own as the start of the new line.
        m_CurrentX = w;
      }
      else
      {
        // start a new line at the space before the word
        Glyph cr = new SoftCRGlyph();
        cr.addAfter(m_LastSpace);
        // measure the width of the word
        m_CurrentX = 0;
        // Sums the width from the inserted break up to the current character, which includes the
        // break glyph's own zero width.
        Glyph glyph = cr;
        while (glyph != g)
        {
          m_CurrentX += glyph.getDimension().width;
          glyph = glyph.m_Next;
        }
        m_CurrentX += w;
        m_LastSpace = null;
      }
    }

    return true;
  }

  public boolean visitSpaceGlyph(SpaceGlyph g)
  {
    // Recorded before the fit check, so a later break can land right after this space.
    m_LastSpace = g;
    int w = g.getDimension().width;

    if (m_CurrentX + w < m_Width)
    {
      // current space fits into this line, so keep it
      m_CurrentX += w;
    }
    else
    {
      // the space doesn't fit, so force a break after it
      Glyph cr = new SoftCRGlyph();
      cr.addAfter(g);
      m_CurrentX = 0;
    }
    return true;
  }

  public boolean visitColorGlyph(ColorGlyph g)
  {
    return true;
  }

  public boolean visitCRGlyph(CRGlyph g)
  {
    // a line break starts a new line
    m_LastSpace = null;
    m_CurrentX = 0;
    return true;
  }

  public boolean visitHardCRGlyph(HardCRGlyph g)
  {
    m_LastSpace = null;
    m_CurrentX = 0;
    return true;
  }

  public boolean visitFontGlyph(FontGlyph g)
  {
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

  public boolean visitSoftEndGlyph(SoftEndGlyph g)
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

  public void setWidth(int width)
  {
    m_Width = width;
  }

  public int getWidth()
  {
    return m_Width;
  }

  /**
   * Returns the wrap width, not m_CurrentX.
   */
  public int getCurrentWidth()
  {
    return m_Width;
  }

  public void setCurrentWidth(int width)
  {
    m_Width = width;
  }

  int m_Width;
  int m_CurrentX;
  Glyph m_LastSpace;
}
