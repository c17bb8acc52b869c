/*
 * Wraps and draws one paragraph. After the text, size, alignment and indent are set, buildLayouts
 * breaks the text into stored TextLines with LineBreakMeasurer, and render draws those lines.
 * render and the getters only see the last build, so changes need a rebuild. Both methods apply
 * the same indent rule, so lines are drawn where they were wrapped.
 */
package com.alvator.graphics.text;

import com.alvator.graphics.TextAlignment;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one paragraph of text into lines of a given width and draws them with an alignment.
 * Lines past the height are dropped unless the builder can grow.
 */
public class TextBuilder {

   public void setAlignment(TextAlignment alignment) {
      m_Alignment = alignment;
   }

   public void setCanGrow(boolean canGrow) {
      m_CanGrow = canGrow;
   }

   public void setDimension(float width, float height) {
      m_Width = width;
      m_Height = height;
   }

   public void setFirstLineIndent(float indent) {
      m_FirstLineIndent = indent;
   }

   public void setText(String text, Font font) {
      if (text == null) {
         m_Text = null;
         return;
      }
      AttributedString as = new AttributedString(text);
      // AttributedString refuses an attribute on empty text, so empty text is kept without a font.
      if (text.length() > 0) {
         as.addAttribute(TextAttribute.FONT, font);
      }
      m_Text = as;
   }

   public void setText(AttributedString text) {
      m_Text = text;
   }

   /**
    * Breaks the text into lines. A positive first-line indent narrows the first line, a negative
    * one (hanging indent) every later line.
    */
   public void buildLayouts(FontRenderContext frc, int flags) {
      // Clearing first makes a rebuild replace the previous lines instead of adding to them.
      m_Lines.clear();
      m_ActualHeight = 0;
      if (m_Text == null) {
         return;
      }
      AttributedCharacterIterator it = m_Text.getIterator();
      int begin = it.getBeginIndex();
      int end = it.getEndIndex();
      if (begin == end) {
         return;
      }
      LineBreakMeasurer lbm = new LineBreakMeasurer(it, frc);
      float indent = Math.abs(m_FirstLineIndent);
      while (lbm.getPosition() < end) {
         boolean first = m_Lines.isEmpty();
         float width = m_Width;
         // With width 200 and indent 20, the first line wraps at 180 and later ones at 200; with
         // indent -20, the first gets 200 and later ones 180.
         if (first && m_FirstLineIndent > 0) {
            width -= indent;
         } else if (!first && m_FirstLineIndent < 0) {
            width -= indent;
         }
         int start = lbm.getPosition();
         // The floor of 1 keeps the wrapping width positive when the indent is as wide as the box.
         TextLayout layout = lbm.nextLayout(Math.max(1f, width));
         float lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
         // The first line is always kept. After it, a line that would exceed the height ends the
         // build: with height 30 and lines of 12, two lines (24) are kept, since a third would
         // give 36.
         if (!m_CanGrow && !m_Lines.isEmpty() && m_ActualHeight + lineHeight > m_Height) {
            break;
         }
         // The line that ends the text is not justified and keeps its natural spacing.
         if (m_Alignment == TextAlignment.JUSTIFY && lbm.getPosition() < end) {
            layout = layout.getJustifiedLayout(width);
         }
         m_Lines.add(new TextLine(start - begin, lbm.getPosition() - begin, layout));
         m_ActualHeight += lineHeight;
      }
   }

   public int getLineCount() {
      return m_Lines.size();
   }

   public TextLine getTextLine(int i) {
      return m_Lines.get(i);
   }

   public float getActualHeight() {
      return m_ActualHeight;
   }

   /** Draws the lines with their top-left at (x, y). */
   public void render(Graphics2D g, float x, float y, int flags, boolean clip) {
      float top = y;
      for (int i = 0; i < m_Lines.size(); i++) {
         TextLayout layout = m_Lines.get(i).layout;
         float width = m_Width;
         float left = x;
         if ((i == 0 && m_FirstLineIndent > 0) || (i > 0 && m_FirstLineIndent < 0)) {
            left += Math.abs(m_FirstLineIndent);
            width -= Math.abs(m_FirstLineIndent);
         }
         // Visible advance leaves out trailing spaces. With width 200 and advance 150, a centred
         // line starts 25 from the left and a right-aligned one 50.
         float advance = layout.getVisibleAdvance();
         if (m_Alignment == TextAlignment.CENTER) {
            left += (width - advance) / 2;
         } else if (m_Alignment == TextAlignment.RIGHT) {
            left += width - advance;
         }
         top += layout.getAscent();
         // With clip, a line is drawn only when its baseline lies within the height; its descent
         // may still pass below.
         if (!clip || top - y <= m_Height) {
            layout.draw(g, left, top);
         }
         top += layout.getDescent() + layout.getLeading();
      }
   }

   private AttributedString m_Text;
   private TextAlignment m_Alignment = TextAlignment.LEFT;
   private boolean m_CanGrow;
   private float m_Width;
   private float m_Height;
   private float m_FirstLineIndent;
   private float m_ActualHeight;
   private final List<TextLine> m_Lines = new ArrayList<TextLine>();
}
