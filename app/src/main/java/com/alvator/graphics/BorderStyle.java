package com.alvator.graphics;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.g2d.DoubleStroke;
import com.alvator.graphics.util.WaveStroke;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.Map;

/** 
 * The <code>BorderStyle</code> object imitates border style parameter for the 
 * stroke graphics. The width for the stroke graphics is specified separately.
 *
 */
public class BorderStyle {
   /**
    * Map that holds the reference for the border style objects.
    */
   private static final Map<String, BorderStyle> BORDER_STYLE_MAP = new HashMap<String, BorderStyle>();
   
   /**
    * Style id that indicates no border style. 
    */
   public static final int NONE_ID = 0;
   
   /**
    * Style id that indicates a solid border.
    */
   public static final int SOLID_ID = 1;
   
   /**
    * Style id that indicates a dashed border.
    */
   public static final int DASHED_ID = 2;
   
   /**
    * Style id that indicates a dotted border.
    */
   public static final int DOTTED_ID = 3;
   
   /**
    * Style id that indicates a double border.
    */
   public static final int DOUBLE_ID = 4;
   
   /**
    * Style id that indicates a groove border.
    */
   public static final int GROOVE_ID = 5;
   
   /**
    * Style id that indicates a ridge border.
    */
   public static final int RIDGE_ID = 6;
   
   /**
    * Style id that indicates a inset border.
    */
   public static final int INSET_ID = 7;
   
   /**
    * Style id that indicates a outset border.
    */
   public static final int OUTSET_ID = 8;
   
   /**
    * Style id that indicates a dotdash border.
    */
   public static final int DOTDASH_ID = 9;
   
   /**
    * Style id that indicates a dotdotdash border.
    */
   public static final int DOTDOTDASH_ID = 10;
   
   /**
    * Style id that indicates a wave border.
    */
   public static final int WAVE_ID = 11;
   
   /**
    * Entry point for obtaining a border style object.
    * 
    * @param name The name of the border style
    * @return The border style object
    */
   public static BorderStyle get(String name) {
      // A null or empty name maps to NONE silently, while an unknown name is logged first and then
      // also mapped to NONE.
      if (name == null || name.isEmpty()) {
         return NONE; 
      } else {
         BorderStyle bs = BORDER_STYLE_MAP.get(name);
         if (bs == null) {
            m_Log.error("Unknown border style: " + name);
            bs = NONE;
         }
         
         return bs;
      }
   }

   /**
   * Returns the border style with the specified id.
   *
   * @param styleid The ID of the border style
   *
   * @returns The border style object with given ID
   */
   public static BorderStyle get(int styleid) {
      // The index into ARRAY equals the style id, because ARRAY lists the styles in id order.
      // Out-of-range ids return null, not NONE.
      if ((styleid >= 0) && (styleid < ARRAY.length))
         return ARRAY[styleid];

      return null;
   }
   
   /**
    * Holds a none border style object.
    */
   public static final BorderStyle NONE = new BorderStyle("None", NONE_ID);
   
   /**
    * Holds a solid border style object.
    */
   public static final BorderStyle SOLID = new BorderStyle("Solid", SOLID_ID);
   
   /**
    * Holds a dashed border style object.
    */
   public static final BorderStyle DASHED = new BorderStyle("Dashed", DASHED_ID);
   
   /**
    * Holds a dotted border style object.
    */
   public static final BorderStyle DOTTED = new BorderStyle("Dotted", DOTTED_ID);
   
   /**
    * Holds a double border style object.
    */
   public static final BorderStyle DOUBLE = new BorderStyle("Double", DOUBLE_ID);
   
   /**
    * Holds a groove border style object.
    */
   public static final BorderStyle GROOVE = new BorderStyle("Groove", GROOVE_ID);
   
   /**
    * Holds a ridge border style object.
    */
   public static final BorderStyle RIDGE = new BorderStyle("Ridge", RIDGE_ID);
   
   /**
    * Holds a inset border style object.
    */
   public static final BorderStyle INSET = new BorderStyle("Inset", INSET_ID);
   
   /**
    * Holds a outset border style object.
    */
   public static final BorderStyle OUTSET = new BorderStyle("Outset", OUTSET_ID);
   
   /**
    * Holds the DotDash border style object.
    */
   public static final BorderStyle DOTDASH = new BorderStyle("DotDash", DOTDASH_ID);
   
   /**
    * Holds the DotDotDash border style object.
    */
   public static final BorderStyle DOTDOTDASH = new BorderStyle("DotDotDash", DOTDOTDASH_ID);
   
   /**
    * Holds the Wave border style object.
    */
   public static final BorderStyle WAVE = new BorderStyle("Wave", WAVE_ID);
   
   /**
    * The name of this border style object.
    */
   public final String NAME;
   
   /**
    * The id for the type of the border style.
    */
   public final int ID;
   
   /**
    * Constructor for border style object.
    * 
    * @param name The name of the border style object
    * @param id The id for the type of the border style
    */
   protected BorderStyle(String name, int id) {
      // Every constructed style registers itself under its name, so a subclass instance with the
      // same name replaces the earlier entry.
      NAME = name;
      ID = id;
      
      BORDER_STYLE_MAP.put(NAME, this);
   }
   
   /**
    * Returns the stroke object for the specified width and border style id.
    * 
    * @param width The width of the stroke
    * @param styleid The type of the line style for stroke
    * 
    * @return The stroke object created with specified width and type
    */
   public static Stroke getStroke(int width, int styleid) {
      if (width < 0) 
         throw new IllegalArgumentException("Width error: " + width);

      // Width 0 is kept as the stroke width, but the dash pattern uses 1 so that no dash array is
      // all zeros. For example, width 3 dashed gives the pattern {15, 6}.
      int w = width;
      if (w == 0)
         w = 1;

      Stroke s = null;

      // NONE, GROOVE, RIDGE, INSET, OUTSET and unknown ids get no case and return null.
      switch (styleid) {
      case SOLID_ID:
         s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
         break;

      case DASHED_ID:
         s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f,
               new float[] { w * 5, w * 2 }, 0.0f);
         break;

      case DOTTED_ID:
         s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f,
               new float[] { w, w }, 0.0f);
         break;

      case DOUBLE_ID:
         s = new DoubleStroke(width);
         break;

      case DOTDASH_ID:
         s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f,
               new float[] { w, w, w * 5, w }, 0.0f);
         break;

      case DOTDOTDASH_ID:
         s = new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 20.0f,
               new float[] { w, w, w, w, w * 5, w }, 0.0f);
         break;

      case WAVE_ID:
         // The wave amplitude and period scale with w. For example, w = 4 gives 20 and 2.0.
         s = new WaveStroke(20.0f, 5 * w, w / 2.0f);
         break;
      }
      return s;
   }
   
   /**
    * Holds the logger reference.
    */
   private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BorderStyle.class);
   
   /**
    * Holds the border style objects as an array.
    */
   private static final BorderStyle ARRAY[] = {
         NONE,
         SOLID,
         DASHED,
         DOTTED,
         DOUBLE,
         GROOVE,
         RIDGE,
         INSET,
         OUTSET,
         DOTDASH,
         DOTDOTDASH,
         WAVE
   };
}
