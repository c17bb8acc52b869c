package com.alvator.glint;

/**
 * A Color specifies a mix of colors.
 */
public class Color {
   /** Return a Color with the specified color mix.
    *
    * @param  rgb The red, green and blue color values are coded into the
    *             lower 24 bits mask word with 8 bits per color.
    */
   public static Color newInstance(
      int rgb){
      // Any color with a zero alpha byte collapses to NONE, e.g. 0x00FF0000 gives NONE rather than
      // red.
      if((rgb & 0xFF000000) == 0){
         return NONE;
      }
      // The alpha byte is kept, so the same red with different alpha yields a different getRGB
      // value.
      return new RGB(rgb);
   }

   /** Return a Color with the specified color mix.
    *
    * @param  color An AWT Color from which the RGB mask is retrieved.
    */
   public static Color newInstance(
      java.awt.Color color){
      if(color.getAlpha() == 0){
         return NONE;
      }
      return new RGB(color);
   }

   /**
    * Package-private so that outside code gets colors only through newInstance or the constants.
    */
   Color(){
   }

   /** Return the RGB mask value.
    *
    * @return The red, green and blue color values are coded into the
    *         lower 24 bits mask word with 8 bits per color.
    */
   public int getRGB(){
      // The base class stands for NONE; real colors are RGB subclasses that override these
      // methods.
      return 0;
   }

   public String toString(){
      return "Color.NONE";
   }

   /**
    * Return the AWT Color representation of this Color;
    *
    * @return An AWT Color object.
    */
   public java.awt.Color getAWTColor(){
      // Callers must handle null here, which is returned for NONE.
      return null;
   }

   private static class RGB extends Color {

      public RGB(
         int rgb){
         m_Color = new java.awt.Color(rgb, true);
      }

      public RGB(
         int red,
         int green,
         int blue){
         m_Color = new java.awt.Color(red, green, blue);
      }

      public RGB(
         java.awt.Color color){
         m_Color = color;
      }

      public String toString(){
         return "Color.RGB(" + m_Color.getRGB() + ")";
      }

      public int getRGB(){
         return m_Color.getRGB();
      }

      public java.awt.Color getAWTColor(){
         return m_Color;
      }

      private final java.awt.Color m_Color;
   }

   public static final Color NONE = new Color();
   public static final Color BLACK = new RGB(0, 0, 0);
   public static final Color RED = new RGB(255, 0, 0);
   public static final Color GREEN = new RGB(0, 255, 0);
   public static final Color BLUE = new RGB(0, 0, 255);
   public static final Color WHITE = new RGB(255, 255, 255);
   public static final Color CYAN = new RGB(0, 255, 255);
   public static final Color DARKGRAY = new RGB(64, 64, 64);
   public static final Color GRAY = new RGB(128, 128, 128);
   public static final Color LIGHTGRAY = new RGB(192, 192, 192);
   public static final Color MAGENTA = new RGB(255, 0, 255);
   public static final Color ORANGE = new RGB(255, 200, 0);
   public static final Color PINK = new RGB(255, 175, 175);
   public static final Color YELLOW = new RGB(255, 255, 0);
}
