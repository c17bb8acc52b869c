/*
 * Turns a logical text element into a slide text box. It sets the font, snaps the rotation to a
 * quarter turn and maps the alignment, and the text goes through variable substitution against the
 * renderer. For 90 and 270 degrees the box's width and height are swapped about its centre, so
 * that once rotated it covers the original area.
 */
package com.alvator.report2.physical.ppt;

import com.alvator.opc.ppt.Slide;
import com.alvator.opc.ppt.TextInfo;
import com.alvator.report2.logical.model.Text;
import com.alvator.ui.StandardColor;
import com.alvator.data2.datasource.xml.VariableSubstitution;

import java.awt.Rectangle;
import java.io.IOException;

public class TextRenderer {

  //--------------------------------------------------------------------------

  public TextRenderer(
    PPTRenderer pRenderer, Slide pSlide, Text pText)
  throws IOException {
    m_Renderer = pRenderer;
    m_Slide    = pSlide;
    m_Text     = pText;

    int xOffset = m_Renderer.getXOffset();
    int yOffset = m_Renderer.getYOffset();
    int left    = m_Text.getLeft();
    int top     = m_Text.getTop();
    int width   = m_Text.getWidth();
    int height  = m_Text.getHeight();

    Rectangle bounds;

    TextInfo textInfo = new TextInfo();

    textInfo.fontName  = fixFontName(m_Text.getFontName());
    textInfo.fontSize  = m_Text.getFontSize();
    textInfo.fontColor = StandardColor.lookup(m_Text.getFontColor());
    textInfo.bold      = m_Text.isFontBold     ();
    textInfo.italic    = m_Text.isFontItalic   ();
    textInfo.underline = m_Text.isFontUnderline();

    textInfo.rotation = m_Text.getOrientation();

    // Normalizes the angle into 0 to 359, so -90 becomes 270 and 450 becomes 90.
    while (textInfo.rotation < 0) {
      textInfo.rotation += 360;
    }

    while (textInfo.rotation >= 360) {
      textInfo.rotation -= 360;
    }

    // Snaps down to a multiple of 90, so 45 becomes 0 and 135 becomes 90.
    if      (textInfo.rotation < 90 ) {
      textInfo.rotation = 0;
    } else if (textInfo.rotation < 180) {
      textInfo.rotation = 90;
    } else if (textInfo.rotation < 270) {
      textInfo.rotation = 180;
    } else if (textInfo.rotation < 360) {
      textInfo.rotation = 270;
    }

    // Example: left 100, top 50, width 200, height 40 has its centre at 200,70. That gives left
    // 180, top -30 and a box 40 wide and 200 tall.
    if ((textInfo.rotation == 90) || (textInfo.rotation == 270)) {
      int centreLeft = left + (width  / 2);
      int centreTop  = top  + (height / 2);
      left     = centreLeft - (height / 2);
      top      = centreTop  - (width  / 2);
      bounds   = new Rectangle(xOffset + left, yOffset + top, height, width);
    } else { // 0, 180
      bounds   = new Rectangle(xOffset + left, yOffset + top, width, height);
    }

    String textAlign = m_Text.getTextAlign();

    // Matching is case sensitive; any other value, including null, gives left alignment.
    if      ("Center".equals(textAlign)) {
      textInfo.alignment = "ctr";
    } else if    ("Right".equals(textAlign)) {
      textInfo.alignment = "r";
    } else if ("Justify".equals(textAlign)) {
      textInfo.alignment = "just";
    } else {
      textInfo.alignment = "l";
    }

    m_Slide.addText(
      bounds, textInfo,
      VariableSubstitution.substitute(m_Text.getText(), m_Renderer));
  }

  /**
   * Maps the three Java logical font family names to common concrete fonts, ignoring case. Any
   * other name, including null, is returned unchanged.
   */
  private static String fixFontName(String name) {
    if      ("SansSerif"  .equalsIgnoreCase(name)) {
      return "Arial";
    } else if ("Serif"      .equalsIgnoreCase(name)) {
      return "Times New Roman";
    } else if ("Monospaced" .equalsIgnoreCase(name)) {
      return "Courier New";
    }

    return name;
  }

  //--------------------------------------------------------------------------

  private final PPTRenderer m_Renderer;
  private final Slide       m_Slide;
  private final Text        m_Text;

  //--------------------------------------------------------------------------
}
