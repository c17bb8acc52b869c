package com.alvator.glint;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.ByteArrayInputStream;

/**
 * A Font names a typeface with a style and a size in twips. The style is a bit set: BOLD,
 * ITALIC, UNDERLINE, STRIKETHROUGH. A font is simple (type 1), given with its font file bytes
 * (type 2) or derived from another font with a new style and size (type 3).
 */
public class Font {
   public static final int PLAIN = 0;
   public static final int BOLD = 1;
   public static final int ITALIC = 2;
   public static final int UNDERLINE = 4;
   public static final int STRIKETHROUGH = 8;

   /** Return a simple font. */
   public static Font newInstance(String name, int style, int size) {
      return new Font(name, style, size);
   }

   /** Return a font whose typeface comes from the given font file bytes. */
   public static Font newInstance(String name, byte[] bytes, int style, int size) {
      return new ByteFont(name, new ConstBytes(bytes), style, size);
   }

   /** Return a font derived from base with a new style and size. */
   public static Font newInstance(Font base, int style, int size) {
      return new DerivedFont(base, style, size);
   }

   Font(String name, int style, int size) {
      m_Name = name;
      m_Style = style;
      m_Size = size;
   }

   public int getType() {
      return 1;
   }

   public String getName() {
      return m_Name;
   }

   /** The size in twips. */
   public int getSize() {
      return m_Size;
   }

   public int getStyle() {
      return m_Style;
   }

   public boolean isBold() {
      return (m_Style & BOLD) != 0;
   }

   public boolean isItalic() {
      return (m_Style & ITALIC) != 0;
   }

   public boolean isUnderlined() {
      return (m_Style & UNDERLINE) != 0;
   }

   public boolean isStrikethrough() {
      return (m_Style & STRIKETHROUGH) != 0;
   }

   protected int getAWTStyle() {
      int style = java.awt.Font.PLAIN;
      if (isBold()) {
         style |= java.awt.Font.BOLD;
      }
      if (isItalic()) {
         style |= java.awt.Font.ITALIC;
      }
      return style;
   }

   /** The AWT font of this typeface and style, sized in points. */
   public java.awt.Font getAWTFont() {
      if (m_AWTFont == null) {
         m_AWTFont = new java.awt.Font(m_Name, getAWTStyle(), 1).deriveFont(m_Size / 20f);
      }
      return m_AWTFont;
   }

   public LineMetrics getLineMetrics(String text, FontRenderContext frc) {
      return getAWTFont().getLineMetrics(text, frc);
   }

   public String toString() {
      return "Font(" + m_Name + "," + m_Style + "," + m_Size + ")";
   }

   /** A font carried with its font file. */
   public static class ByteFont extends Font {
      ByteFont(String name, ConstBytes bytes, int style, int size) {
         super(name, style, size);
         m_Bytes = bytes;
      }

      public int getType() {
         return 2;
      }

      public ConstBytes getBytes() {
         return m_Bytes;
      }

      public java.awt.Font getAWTFont() {
         if (m_AWTFont == null) {
            try {
               java.awt.Font f = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,
                  new ByteArrayInputStream(m_Bytes.bytes()));
               m_AWTFont = f.deriveFont(getAWTStyle(), getSize() / 20f);
            } catch (Exception e) {
               m_AWTFont = super.getAWTFont();
            }
         }
         return m_AWTFont;
      }

      private final ConstBytes m_Bytes;
   }

   /** A font taking its typeface from a base font. */
   public static class DerivedFont extends Font {
      DerivedFont(Font base, int style, int size) {
         super(base.getName(), style, size);
         m_Base = base;
      }

      public int getType() {
         return 3;
      }

      public Font getBase() {
         return m_Base;
      }

      public java.awt.Font getAWTFont() {
         if (m_AWTFont == null) {
            m_AWTFont = m_Base.getAWTFont().deriveFont(getAWTStyle(), getSize() / 20f);
         }
         return m_AWTFont;
      }

      private final Font m_Base;
   }

   /** A simple font taken from an AWT font; the point size becomes twips. */
   public static class AWTFont extends Font {
      public AWTFont(java.awt.Font font) {
         super(font.getName(),
            (font.isBold() ? BOLD : 0) | (font.isItalic() ? ITALIC : 0),
            Math.round(font.getSize2D() * 20));
         m_AWTFont = font;
      }
   }

   private final String m_Name;
   private final int m_Style;
   private final int m_Size;
   protected java.awt.Font m_AWTFont;
}
