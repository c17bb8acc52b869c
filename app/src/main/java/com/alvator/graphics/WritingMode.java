package com.alvator.graphics;

/**
 * Direction in which text lines run and follow each other: LR_TB is left to right, lines top to
 * bottom; TB_RL is top to bottom, lines right to left; and so on.
 */
public enum WritingMode {
   LR_TB("lr-tb"), RL_TB("rl-tb"), TB_RL("tb-rl"), TB_LR("tb-lr");

   private final String m_Name;

   WritingMode(String name) {
      m_Name = name;
   }

   public String getName() {
      return m_Name;
   }

   /** The mode of the given name (or enum name); LR_TB when none matches. */
   public static WritingMode get(String name) {
      for (WritingMode m : values()) {
         if (m.m_Name.equalsIgnoreCase(name) || m.name().equalsIgnoreCase(name)) {
            return m;
         }
      }
      return LR_TB;
   }
}
