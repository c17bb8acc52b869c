package com.alvator.graphics.font;

/**
 * Measures text in one font on one device; all values are in twips.
 */
public interface IFontMeasurer {
   float getWidth(String text);

   /** Width including the device's character spacing. */
   float getSpacedWidth(String text);

   float getCharWidth(char c);

   float getWidth(String text, int start, int length);

   float getWidth(char[] text, int start, int length);

   float getHeight();

   float getAscent();

   float getDescent();

   float getLeading();
}
