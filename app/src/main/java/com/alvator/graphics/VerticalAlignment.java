package com.alvator.graphics;

/**
 * Vertical alignment of content in its box.
 */
public enum VerticalAlignment {
   TOP("Top"), CENTER("Center"), BOTTOM("Bottom");

   private final String m_Name;

   VerticalAlignment(String name) {
      m_Name = name;
   }

   public String getName() {
      return m_Name;
   }

   /** The alignment of the given name; TOP when none matches. */
   public static VerticalAlignment get(String name) {
      for (VerticalAlignment a : values()) {
         if (a.m_Name.equalsIgnoreCase(name) || a.name().equalsIgnoreCase(name)) {
            return a;
         }
      }
      return TOP;
   }
}
