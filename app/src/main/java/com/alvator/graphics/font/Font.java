package com.alvator.graphics.font;

import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * A typeface with bold and italic flags and a size in twentieths of a point (twips).
 */
public class Font {
   public static final int NORMAL = 0;
   public static final int BOLD = 1;
   public static final int ITALIC = 2;
   public static final int UNDERLINE = 4;
   public static final int STRIKETHRU = 8;

   public Font(String name, boolean bold, boolean italic, int size) {
      m_Name = name;
      m_Bold = bold;
      m_Italic = italic;
      m_Size = size;
   }

   public String getName() {
      return m_Name;
   }

   public boolean isBold() {
      return m_Bold;
   }

   public boolean isItalic() {
      return m_Italic;
   }

   /** The size in twips: 240 is 12 points. */
   public int getSize() {
      return m_Size;
   }

   /** NORMAL, or BOLD and ITALIC or'ed. */
   public int getStyle() {
      return (m_Bold ? BOLD : 0) | (m_Italic ? ITALIC : 0);
   }

   /**
    * The AWT font sized in twips (twenty times the point size), for drawing in twip coordinates.
    */
   public static java.awt.Font getAWTFont20(Font font) {
      Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
      map.put(TextAttribute.FAMILY, font.getName());
      map.put(TextAttribute.SIZE, Float.valueOf(font.getSize()));
      map.put(TextAttribute.WEIGHT, font.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
      map.put(TextAttribute.POSTURE, font.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
      return new java.awt.Font(map);
   }

   public boolean equals(Object o) {
      if (!(o instanceof Font)) {
         return false;
      }
      Font f = (Font) o;
      return m_Bold == f.m_Bold && m_Italic == f.m_Italic && m_Size == f.m_Size
         && (m_Name == null ? f.m_Name == null : m_Name.equals(f.m_Name));
   }

   public int hashCode() {
      return (m_Name == null ? 0 : m_Name.hashCode()) * 31 + m_Size * 4 + getStyle();
   }

   public String toString() {
      return m_Name + "," + m_Size + (m_Bold ? ",bold" : "") + (m_Italic ? ",italic" : "");
   }

   private final String m_Name;
   private final boolean m_Bold;
   private final boolean m_Italic;
   private final int m_Size;
}
