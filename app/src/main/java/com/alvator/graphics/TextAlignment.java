package com.alvator.graphics;

/**
 * Horizontal alignment of text lines.
 */
public enum TextAlignment {
   LEFT("Left"), CENTER("Center"), RIGHT("Right"), JUSTIFY("Justify");

   private final String m_Name;

   TextAlignment(String name) {
      m_Name = name;
   }

   public String getName() {
      return m_Name;
   }

   /** The alignment of the given name; LEFT when none matches. */
   public static TextAlignment get(String name) {
      for (TextAlignment a : values()) {
         if (a.m_Name.equalsIgnoreCase(name) || a.name().equalsIgnoreCase(name)) {
            return a;
         }
      }
      return LEFT;
   }
}
