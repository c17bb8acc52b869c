/*
 * Maps display names to JFreeChart TextAnchor constants through one static sorted map. It supports
 * lookup by name, reverse lookup of a name by constant, a sorted name list, and resource-style
 * keys derived from those names.
 */
package com.alvator.chart2.renderer;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.ui.TextAnchor;

public class TextAnchorUtil
{
   public static TextAnchor lookup(String key)
   {
      // A name not in the map returns null.
      return m_Values.get(key);
   }
   
   public static String getName(TextAnchor value)
   {
      // A linear scan comparing by identity; an anchor that is not in the map, such as
      // BOTTOM_LEFT, yields null.
      for (Map.Entry<String, TextAnchor> entry: m_Values.entrySet())
      {
         if (entry.getValue() == value)
            return entry.getKey();
      }
      return null;
   }
   
   public static String[] names()
   {
      // The TreeMap keeps names in alphabetical order, e.g. "Baseline" before "Baseline Left".
      String[] values = new String[m_Values.size()];
      m_Values.keySet().toArray(values);
      return values;
   }
   
   public static String[] keys()
   {
      String[] keys = names();
      for (int i = 0; i < keys.length; i++)
      {
         // For example, "Half Ascent Left" becomes "Anchor.HALF_ASCENT_LEFT"; the fixed English
         // locale keeps the case conversion independent of the default locale.
         keys[i] = "Anchor." + keys[i].toUpperCase(Locale.ENGLISH).replace(' ', '_');
      }
      return keys;
   }
   
   /**
    * Static initialisers run in textual order, so this map and the block below are filled before
    * any method of the class can be called.
    */
   private static Map<String, TextAnchor> m_Values = new TreeMap<String, TextAnchor>();
   
   static
   {
      m_Values.put("Top Left", TextAnchor.TOP_LEFT);
      m_Values.put("Top Center", TextAnchor.TOP_CENTER);
      m_Values.put("Top Right", TextAnchor.TOP_RIGHT);
      m_Values.put("Half Ascent Left", TextAnchor.HALF_ASCENT_LEFT);
      m_Values.put("Half Ascent Center", TextAnchor.HALF_ASCENT_CENTER);
      m_Values.put("Half Ascent Right", TextAnchor.HALF_ASCENT_RIGHT);
      m_Values.put("Baseline Left", TextAnchor.BASELINE_LEFT);
      m_Values.put("Baseline", TextAnchor.BASELINE_CENTER);
      m_Values.put("Baseline Right", TextAnchor.BASELINE_RIGHT);
   }
}
