package com.alvator.graphics;

/**
 * How glyphs stand in vertical text: AUTO lets the script decide, INLINE turns them with the
 * line, UPRIGHT keeps them upright.
 */
public enum GlyphOrientation {
   AUTO("Auto"), INLINE("Inline"), UPRIGHT("Upright");

   private final String m_Name;

   GlyphOrientation(String name) {
      m_Name = name;
   }

   public String getName() {
      return m_Name;
   }

   /** The orientation of the given name; AUTO when none matches. */
   public static GlyphOrientation get(Object name) {
      String s = String.valueOf(name);
      for (GlyphOrientation g : values()) {
         if (g.m_Name.equalsIgnoreCase(s) || g.name().equalsIgnoreCase(s)) {
            return g;
         }
      }
      return AUTO;
   }
}
