package com.alvator.graphics.text;

import java.awt.font.TextLayout;

/**
 * One laid-out line: the characters [beginIndex, endIndex) of the text and their layout.
 */
public class TextLine {
   public int beginIndex;
   public int endIndex;
   public TextLayout layout;

   public TextLine(int beginIndex, int endIndex, TextLayout layout) {
      this.beginIndex = beginIndex;
      this.endIndex = endIndex;
      this.layout = layout;
   }
}
