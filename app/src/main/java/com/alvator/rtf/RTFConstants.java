/*
 * Line-style names that GlintRTF passes to the shape chunks' setLineStyle.
 */
package com.alvator.rtf;

public interface
   RTFConstants
{
   public static final String SOLID = "Solid";
   public static final String DASHES = "Dashes";
   public static final String DOTS = "Dots";
}
