/*
 * Resolves color names through StandardColor and caches each result by name in a shared static
 * map; empty names give Color.NONE without caching, and masks go straight to Color.newInstance.
 */
package com.alvator.glint;

import com.alvator.arch.StringUtil;
import com.alvator.ui.StandardColor;

import java.util.HashMap;
import java.util.Map;

public class ColorManager {
   public static Color lookup(
      String name){
      if(StringUtil.isEmpty(name)){
         return Color.NONE;
      }
      Color color = COLORS.get(name);
      if(color == null){
         color = Color.newInstance(StandardColor.lookup(name));
         COLORS.put(name, color);
      }
      return color;
   }

   public static Color lookup(
      int mask){
      return Color.newInstance(mask);
   }

   private static final Map<String, Color> COLORS = new HashMap<String, Color>();
}
