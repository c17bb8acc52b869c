/*
 * Extends Text with grid layout settings: four string modes, a box border color, three border
 * flags, a border height and two character offsets. copyAttrs sets these on a jdom Element before
 * Text's own attributes, and shallowCopy and deepCopy with copyInto copy all eleven fields after
 * the superclass copy. GridSAX and GridSAXOut carry the same attribute names through SAX.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Grid extends Text implements IBean
{
  /**
   * The five String fields may be null, in which case the matching attribute is left unset on
   * output.
   */
  protected String m_WritingMode;
  protected String m_GlyphOrientation;
  protected String m_LineGridMode;
  protected String m_LineGridProgression;
  protected String m_BoxBorderColor;
  /**
   * Declared without initializers, so the flags start false and the numbers 0; unlike the strings
   * they are always written out.
   */
  protected boolean m_BoxBorderSide;
  protected boolean m_BoxBorderTop;
  protected boolean m_BoxBorderBottom;
  /**
   * GridSAX stores a "pt" value as 20 times its number, so "2pt" is held as 40, while a plain
   * integer is kept as given.
   */
  protected int m_BoxBorderHeight;
  protected int m_CharacterOffsetX;
  protected int m_CharacterOffsetY;

  public static boolean isHidden(String name)
  { return false;
  }

  public String getTagName()
  { return "grid";
  }

  public void loaded()
  { super.loaded();
  }

  public void dispose()
  {
  }

  /**
   * Strings are written only when non-null; flags always as "Yes" or "No", so a false
   * m_BoxBorderTop gives box-border-top="No"; numbers always as decimal text, so a zero height
   * writes "0".
   */
  public void copyAttrs(Element element)
  { if(m_WritingMode != null)
      element.setAttribute("writing-mode", m_WritingMode);
    if(m_GlyphOrientation != null)
      element.setAttribute("glyph-orientation", m_GlyphOrientation);
    if(m_LineGridMode != null)
      element.setAttribute("line-grid-mode", m_LineGridMode);
    if(m_LineGridProgression != null)
      element.setAttribute("line-grid-progression", m_LineGridProgression);
    if(m_BoxBorderColor != null)
      element.setAttribute("box-color", m_BoxBorderColor);
    element.setAttribute("box-border-side", m_BoxBorderSide ? "Yes" : "No");
    element.setAttribute("box-border-top", m_BoxBorderTop ? "Yes" : "No");
    element.setAttribute("box-border-bottom", m_BoxBorderBottom ? "Yes" : "No");
    element.setAttribute("box-border-height", Integer.toString(m_BoxBorderHeight));
    element.setAttribute("char-offset-x", Integer.toString(m_CharacterOffsetX));
    element.setAttribute("char-offset-y", Integer.toString(m_CharacterOffsetY));
    super.copyAttrs(element);
  }

  /**
   * Copies the eleven grid fields onto Text's copy; the String references are shared, which
   * immutable Strings allow.
   */
  public Object shallowCopy()
      throws InstantiationException, IllegalAccessException
  { Grid copy = (Grid)super.shallowCopy();
    copy.m_WritingMode = m_WritingMode;
    copy.m_GlyphOrientation = m_GlyphOrientation;
    copy.m_LineGridMode = m_LineGridMode;
    copy.m_LineGridProgression = m_LineGridProgression;
    copy.m_BoxBorderColor = m_BoxBorderColor;
    copy.m_BoxBorderSide = m_BoxBorderSide;
    copy.m_BoxBorderTop = m_BoxBorderTop;
    copy.m_BoxBorderBottom = m_BoxBorderBottom;
    copy.m_BoxBorderHeight = m_BoxBorderHeight;
    copy.m_CharacterOffsetX = m_CharacterOffsetX;
    copy.m_CharacterOffsetY = m_CharacterOffsetY;
    return copy;
  }

  public String getWritingMode()
  { return m_WritingMode;
  }

  public void setWritingMode(String val)
  { m_WritingMode = val;
  }

  public String getGlyphOrientation()
  { return m_GlyphOrientation;
  }

  public void setGlyphOrientation(String val)
  { m_GlyphOrientation = val;
  }

  public String getLineGridMode()
  { return m_LineGridMode;
  }

  public void setLineGridMode(String val)
  { m_LineGridMode = val;
  }

  public String getLineGridProgression()
  { return m_LineGridProgression;
  }

  public void setLineGridProgression(String val)
  { m_LineGridProgression = val;
  }

  public String getBoxBorderColor()
  { return m_BoxBorderColor;
  }

  public void setBoxBorderColor(String val)
  { m_BoxBorderColor = val;
  }

  public boolean isBoxBorderSide()
  { return m_BoxBorderSide;
  }

  public void setBoxBorderSide(boolean val)
  { m_BoxBorderSide = val;
  }

  public boolean isBoxBorderTop()
  { return m_BoxBorderTop;
  }

  public void setBoxBorderTop(boolean val)
  { m_BoxBorderTop = val;
  }

  public boolean isBoxBorderBottom()
  { return m_BoxBorderBottom;
  }

  public void setBoxBorderBottom(boolean val)
  { m_BoxBorderBottom = val;
  }

  public int getBoxBorderHeight()
  { return m_BoxBorderHeight;
  }

  public void setBoxBorderHeight(int val)
  { m_BoxBorderHeight = val;
  }

  public int getCharacterOffsetX()
  { return m_CharacterOffsetX;
  }

  public void setCharacterOffsetX(int val)
  { m_CharacterOffsetX = val;
  }

  public int getCharacterOffsetY()
  { return m_CharacterOffsetY;
  }

  public void setCharacterOffsetY(int val)
  { m_CharacterOffsetY = val;
  }

  /**
   * A fresh Grid is filled by copyInto, which runs Text's copyInto before copying the grid fields.
   */
  public Grid deepCopy()
  { Grid grid = new Grid();
    copyInto(grid);
    return grid;
  }

  protected void copyInto(Grid grid)
  { super.copyInto(grid);
    grid.m_WritingMode = m_WritingMode;
    grid.m_GlyphOrientation = m_GlyphOrientation;
    grid.m_LineGridMode = m_LineGridMode;
    grid.m_LineGridProgression = m_LineGridProgression;
    grid.m_BoxBorderColor = m_BoxBorderColor;
    grid.m_BoxBorderSide = m_BoxBorderSide;
    grid.m_BoxBorderTop = m_BoxBorderTop;
    grid.m_BoxBorderBottom = m_BoxBorderBottom;
    grid.m_BoxBorderHeight = m_BoxBorderHeight;
    grid.m_CharacterOffsetX = m_CharacterOffsetX;
    grid.m_CharacterOffsetY = m_CharacterOffsetY;
  }
}
