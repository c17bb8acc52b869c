/*
 * Measures text for layout in twips. The factory keeps one measurer per Font. Each measurer
 * converts its font with Font.getAWTFont20, whose AWT size equals the twip size, reads line
 * metrics once and measures widths with getStringBounds under one shared render context.
 */
package com.alvator.graphics.font;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Measures text with AWT font metrics (fractional metrics, antialiased), in twips.
 */
public class AWTFontMeasurerFactory implements IFontMeasurerFactory {

   public IFontMeasurer getInstance(Font font) {
      // The key uses Font's equals and hashCode, so fonts that match in name, bold, italic and
      // size share one measurer.
      IFontMeasurer m = m_Cache.get(font);
      if (m == null) {
         m = new AWTFontMeasurer(font);
         m_Cache.put(font, m);
      }
      return m;
   }

   private final Map<Font, IFontMeasurer> m_Cache = new HashMap<Font, IFontMeasurer>();

   /**
    * Identity transform, antialiasing and fractional metrics, so widths come out as unrounded
    * floats.
    */
   private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

   static class AWTFontMeasurer implements IFontMeasurer {
      AWTFontMeasurer(Font font) {
         m_Font = Font.getAWTFont20(font);
         // Ascent, descent, leading and height come once from the sample "Xg", which has a capital
         // and a descender, and serve every later text.
         LineMetrics lm = m_Font.getLineMetrics("Xg", FRC);
         m_Ascent = lm.getAscent();
         m_Descent = lm.getDescent();
         m_Leading = lm.getLeading();
         m_Height = lm.getHeight();
      }

      public float getWidth(String text) {
         // Null or empty text gives 0 without calling AWT.
         if (text == null || text.length() == 0) {
            return 0;
         }
         Rectangle2D r = m_Font.getStringBounds(text, FRC);
         return (float) r.getWidth();
      }

      public float getSpacedWidth(String text) {
         // No extra character spacing is added here.
         return getWidth(text);
      }

      public float getCharWidth(char c) {
         return getWidth(String.valueOf(c));
      }

      public float getWidth(String text, int start, int length) {
         // start plus length must stay within the text, or substring throws.
         return getWidth(text.substring(start, start + length));
      }

      public float getWidth(char[] text, int start, int length) {
         return getWidth(new String(text, start, length));
      }

      public float getHeight() {
         return m_Height;
      }

      public float getAscent() {
         return m_Ascent;
      }

      public float getDescent() {
         return m_Descent;
      }

      public float getLeading() {
         return m_Leading;
      }

      private final java.awt.Font m_Font;
      private final float m_Ascent;
      private final float m_Descent;
      private final float m_Leading;
      private final float m_Height;
   }
}
