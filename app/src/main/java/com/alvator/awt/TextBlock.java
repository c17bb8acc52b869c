/*
 * Lays out a multi-line string in one font and draws it at a point using one of three alignments.
 * `update` splits the text at newlines, or at the wrap width when word wrap is on, and passes each
 * line to `addText`, which grows the block's width and height. `pack` then gives every line a
 * start point centred within the widest line, with baselines one line height apart. The draw,
 * paint-rect and outline-rect methods all offset those start points from an anchor point by the
 * same alignment rule, so the font and wrap settings must be in place before `update` for the
 * layout to use them.
 */
package com.alvator.awt;

import com.alvator.canvas.geometry.RectangleEx;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

public class TextBlock
{
  public static final int CENTERALIGN = 1;
  public static final int TOPALIGN = 2;
  public static final int TOPLEFTALIGN = 3;

  /**
   * Default font for `buildTextBlock` and the no-argument constructor.
   */
  private static final Font STANDARD_FONT = new Font("Serif", Font.PLAIN, 12);
  /**
   * Identity transform, no antialiasing and no fractional metrics; every width measurement and
   * line break in this class uses it, so the layout does not depend on the `Graphics` it is later
   * drawn on.
   */
  private static final FontRenderContext FRC = new FontRenderContext(null,
      false, false);

  /**
   * Lines in top-to-bottom order; each `update` replaces the whole list.
   */
  List<Text> m_TextLines = new ArrayList<Text>();
  /**
   * `m_Width` is the width of the widest line in pixels and `m_Height` is the sum of the line
   * heights; `update` resets both to zero before adding lines.
   */
  int m_Width;
  int m_Height;
  Font m_Font;
  /**
   * Metrics of a fixed sample string, used as the height and ascent of every line whatever
   * characters it actually holds.
   */
  LineMetrics m_Metrics;

  boolean m_WordWrap;
  int m_WrapWidth;

  /**
   * Uses the standard font with word wrap off, so the text is split only at newline characters.
   */
  public static TextBlock buildTextBlock(final String text)
  {
    TextBlock textBlock = new TextBlock(STANDARD_FONT);
    textBlock.update(text);
    return textBlock;
  }

  public TextBlock()
  {
    this(STANDARD_FONT);
  } // End of default consctructor

  public TextBlock(final Font font)
  {
    m_Font = font;
    m_Metrics = m_Font.getLineMetrics("Sample chars", FRC);
  } // End of consructor

  public int stringWidth(final String text)
  {
    return (int) Math
        .ceil(m_Font.getStringBounds(text, FRC).getWidth());
  } // End of stringWidth

  public int fontHeight()
  {
    return (int) Math.ceil(m_Metrics.getHeight());
  } // End of fontHeight

  public int fontAscent()
  {
    return (int) Math.ceil(m_Metrics.getAscent());
  } // End of fontAscent

  /**
   * Read only by the next `update` call; changing it does not re-lay out lines already built.
   */
  public void setWordWrap(final boolean wordWrap)
  {
    m_WordWrap = wordWrap;
  } // End of setWordWrap

  /**
   * Width in pixels passed to `LineBreakMeasurer` when word wrap is on.
   */
  public void setWrapWidth(final int wrapWidth)
  {
    m_WrapWidth = wrapWidth;
  } // End of setWrapWidth

  public void update(final String text)
  {
    if (!m_WordWrap) {
      updatePlain(text);
    } else {
      updateWrap(text);
    }
  } // End of update

  /**
   * Each newline ends a line, and the remainder after the last newline is always added. Null or
   * empty text therefore gives one empty line of full height, and "a\n" gives two lines, the
   * second one empty.
   */
  private void updatePlain(final String text)
  {
    m_TextLines = new ArrayList<Text>();
    m_Width = 0;
    m_Height = 0;
    StringBuffer rLine = new StringBuffer();
    if (text != null) {
      for (int i = 0, n = text.length(); i < n; i++) {
        char c = text.charAt(i);
        if (c == '\n') {
          addText(rLine.toString());
          rLine = new StringBuffer();
        } else {
          rLine.append(c);
        }
      }
    }
    addText(rLine.toString());
    pack();
  } // End of updatePlain

  /**
   * Breaks come from `LineBreakMeasurer` at `m_WrapWidth` pixels, and each layout's character
   * range becomes one line. Empty text adds no lines, leaving width and height at zero.
   */
  private void updateWrap(final String text)
  {
    m_TextLines = new ArrayList<Text>();
    m_Width = 0;
    m_Height = 0;
    int start = 0;
    int end = text.length();
    if (end > 0) {
      AttributedString paragraph = new AttributedString(
          text);
      paragraph.addAttribute(TextAttribute.FONT, m_Font);
      AttributedCharacterIterator ci = paragraph.getIterator();
      LineBreakMeasurer measurer = new LineBreakMeasurer(ci, FRC);
      while (measurer.getPosition() < end) {
        measurer.nextLayout(m_WrapWidth);
        int curPos = measurer.getPosition();
        String newText = text.substring(start, curPos);
        addText(newText);
        // `start` follows the previous break so that each substring covers exactly the characters
        // of one layout.
        start = curPos;
      }
    }
    pack();
  } // End of updateWrap

  /**
   * Callers that append lines directly must call `pack` afterwards, or the new lines have no start
   * point to draw from.
   */
  public void addText(final String str)
  {
    int strWidth = (int) Math.ceil(m_Font.getStringBounds(str, FRC).getWidth());
    Text text = new Text(str, strWidth);
    m_TextLines.add(text);
    if (strWidth > m_Width) {
      m_Width = strWidth;
    }
    // Heights are rounded up per line, so `m_Height` equals the line count times the ceiling of
    // the metric height.
    int lineHeight = (int) Math.ceil(m_Metrics.getHeight());
    m_Height += lineHeight;
  } // End of addText

  public void pack()
  {
    int size = m_TextLines.size();
    float y = m_Metrics.getAscent();
    for (int i = 0; i < size; i++) {
      Text text = m_TextLines.get(i);
      int x = (m_Width - text.m_Width) / 2;
      text.m_StartPoint = new Point(x, (int) Math.ceil(y));
      y += m_Metrics.getHeight();
    }
  } // End of pack

  /**
   * Any align value other than the three constants draws nothing.
   */
  public void draw(final Graphics g, final Point p, final int align)
  {
    if (align == TOPALIGN) {
      drawTop(g, p);
    } else if (align == CENTERALIGN) {
      drawCenter(g, p);
    } else if (align == TOPLEFTALIGN) {
      drawTopLeft(g, p);
    }
  }

  /**
   * Shifts by half the block size so the block is centred on `p`. Empty lines are skipped but keep
   * their vertical slot, because `pack` already positioned them.
   */
  public void drawCenter(final Graphics g, final Point p)
  {
    g.setFont(m_Font);
    int rx = p.x - m_Width / 2;
    int ry = p.y - m_Height / 2;
    int size = m_TextLines.size();
    for (int i = 0; i < size; i++) {
      Text text = m_TextLines.get(i);
      if (text.m_Text.length() > 0) {
        g.drawString(text.m_Text, rx + text.m_StartPoint.x, ry
            + text.m_StartPoint.y);
      }
    }
  } // End of drawCenter

  /**
   * `p` is the top centre of the block.
   */
  public void drawTop(final Graphics g, final Point p)
  {
    g.setFont(m_Font);
    int rx = p.x - m_Width / 2;
    int ry = p.y;
    int size = m_TextLines.size();
    for (int i = 0; i < size; i++) {
      Text text = m_TextLines.get(i);
      if (text.m_Text.length() > 0) {
        g.drawString(text.m_Text, rx + text.m_StartPoint.x, ry
            + text.m_StartPoint.y);
      }
    }
  } // End of drawTop

  /**
   * `p` is the top-left corner of the block.
   */
  public void drawTopLeft(final Graphics g, final Point p)
  {
    g.setFont(m_Font);
    int rx = p.x;
    int ry = p.y;
    int size = m_TextLines.size();
    for (int i = 0; i < size; i++) {
      Text text = m_TextLines.get(i);
      if (text.m_Text.length() > 0) {
        g.drawString(text.m_Text, rx + text.m_StartPoint.x, ry
            + text.m_StartPoint.y);
      }
    }
  }

  // get paint area of the text given the point and the aligmnent of text
  public RectangleEx getPaintRect(final Point p, final int align)
  {
    // Returns null for an align value other than the three constants.
    if (align == TOPALIGN) {
      return getPaintRectTop(p);
    } else if (align == CENTERALIGN) {
      return getPaintRectCenter(p);
    } else if (align == TOPLEFTALIGN) {
      return getPaintRectTopLeft(p);
    } else {
      return null;
    }
  } // End of getPaintRect

  public RectangleEx getPaintRectCenter(final Point p)
  {
    int hw = m_Width / 2;
    int hh = m_Height / 2;
    return new RectangleEx(p.x - hw, p.y - hh, p.x + hw, p.y + hh);
  }

  public RectangleEx getPaintRectTop(final Point p)
  {
    int hw = m_Width / 2;
    return new RectangleEx(p.x - hw, p.y, p.x + hw, p.y + m_Height);
  }

  public RectangleEx getPaintRectTopLeft(final Point p)
  {
    return new RectangleEx(p.x, p.y, p.x + m_Width, p.y + m_Height);
  }

  public RectangleEx getOutlineRect(final Point p, final int align)
  {
    if (align == TOPALIGN) {
      return getOutlineRectTop(p);
    } else if (align == CENTERALIGN) {
      return getOutlineRectCenter(p);
    } else if (align == TOPLEFTALIGN) {
      return getOutlineRectTopLeft(p);
    } else {
      return null;
    }
  } // End of getOutlineRect

  /**
   * The same box as the paint rect, extended by 2 on the left, 6 on the right, 2 on top and 4
   * below. That is 8 wider and 6 taller in total, the margin `getSize` adds.
   */
  public RectangleEx getOutlineRectCenter(final Point p)
  {
    int hw = m_Width / 2;
    int hh = m_Height / 2;
    RectangleEx rect = new RectangleEx(p.x - hw, p.y - hh, p.x + hw, p.y + hh);
    rect.left -= 2;
    rect.top -= 2;
    rect.right += 6;
    rect.bottom += 4;
    return rect;
  }

  public RectangleEx getOutlineRectTop(final Point p)
  {
    int hw = m_Width / 2;
    RectangleEx rect = new RectangleEx(p.x - hw, p.y, p.x + hw, p.y + m_Height);
    rect.left -= 2;
    rect.top -= 2;
    rect.right += 6;
    rect.bottom += 4;
    return rect;
  }

  public RectangleEx getOutlineRectTopLeft(final Point p)
  {
    RectangleEx rect = new RectangleEx(p.x, p.y, p.x + m_Width, p.y + m_Height);
    rect.left -= 2;
    rect.top -= 2;
    rect.right += 6;
    rect.bottom += 4;
    return rect;
  }

  public Dimension getSize()
  {
    // Adds the same 8 by 6 margin the outline rects use.
    return new Dimension(m_Width + 8, m_Height + 6);
  } // End of getSize

  public Point getPos(final int pos)
  {
    assert pos >= 0;
    int size = m_TextLines.size();
    int endPos = pos;
    for (int i = 0; i < size; i++) {
      Text text = getLine(i);
      int len = text.m_Text.length();
      if (endPos <= len) {
        return new Point(endPos, i);
      }
      endPos -= (len + 1);
    }

    // so the endPos is beyond available text length,
    // simulate the end of text to make sure caret
    // can't move out of text area
    int len = getLine(size - 1).m_Text.length();
    return new Point(len, size - 1);
  }

  public Text getLine(final int i)
  {
    return m_TextLines.get(i);
  }

  public int getNoLines()
  {
    return m_TextLines.size();
  }

  public Dimension getDimension()
  {
    return new Dimension(m_Width, m_Height);
  }

} // End of class TextBlock
