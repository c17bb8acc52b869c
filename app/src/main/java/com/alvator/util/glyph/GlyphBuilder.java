/*
 * Turns text into a glyph list: a head glyph, one glyph per character, then an EndGlyph, each
 * appended after m_LastGlyph.
 */
package com.alvator.util.glyph;

public final class GlyphBuilder
{
  public GlyphBuilder(String s)
  {
    // String input starts with a CRGlyph head, while char arrays start with a plain Glyph; empty
    // input yields just the head and the EndGlyph.
    m_FirstGlyph = new CRGlyph();

    m_LastGlyph = m_FirstGlyph;
    for (int i = 0; i < s.length(); ++i)
      add(s.charAt(i));

    addGlyph(new EndGlyph());
  }

  public GlyphBuilder(char[] text)
  {
    m_FirstGlyph = new Glyph();

    m_LastGlyph = m_FirstGlyph;
    for (int i = 0; i < text.length; ++i)
      add(text[i]);

    addGlyph(new EndGlyph());
  }

  public Glyph getFirstGlyph()
  {
    return m_FirstGlyph;
  }

  void add(char c)
  {
    // A newline becomes a HardCRGlyph; space and tab each become one SpaceGlyph.
    if (c == '\n')
      addGlyph(new HardCRGlyph());
    else if (c == ' ')
      addGlyph(new SpaceGlyph());
    else if (c == '\t')
      addGlyph(new SpaceGlyph());
    else
      addGlyph(new CharGlyph(c));
  }

  void addGlyph(Glyph glyph)
  {
    glyph.addAfter(m_LastGlyph);
    m_LastGlyph = glyph;
  }

  Glyph m_FirstGlyph;
  Glyph m_LastGlyph;
}
