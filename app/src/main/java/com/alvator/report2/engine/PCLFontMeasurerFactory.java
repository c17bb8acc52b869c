package com.alvator.report2.engine;

import com.alvator.arch.StringUtil;
import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.graphics.font.IFontMeasurerFactory;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures text for PCL output. Sizes are in twentieths of a point, and each result is scaled by
 * 20. One measurer is cached for every distinct font.
 */
public class PCLFontMeasurerFactory implements IFontMeasurerFactory {

  private Map<Font, IFontMeasurer> m_Map;

  public PCLFontMeasurerFactory() {
    m_Map = new HashMap<Font, IFontMeasurer>();
  }

  /**
   * getInstance
   *
   * @param font Font
   * @return IFontMeasurer
   */
  public IFontMeasurer getInstance(Font font) {
    // measurers are cached per font
    IFontMeasurer measurer = m_Map.get(font);
    if (measurer == null) {
      measurer = new PCLFontMeasurer(font);
      m_Map.put(font, measurer);
    }
    return measurer;
  }

  private static class PCLFontMeasurer implements IFontMeasurer {

    private java.awt.Font m_Font;
    private LineMetrics m_LineMetrics;

    public PCLFontMeasurer(Font font) {
      // the font will be derived to the nominal point size
      int b = font.isBold() ? java.awt.Font.BOLD : 0;
      int i = font.isItalic() ? java.awt.Font.ITALIC : 0;

      // getSize() is in twentieths of a point, so 240 gives a 12pt font. deriveFont then keeps any
      // fractional part, for example 250 gives 12.5pt.
      m_Font = new java.awt.Font(font.getName(), b | i, font.getSize() / 20);
      m_Font = m_Font.deriveFont(font.getSize() / (20.0f));
      m_LineMetrics = m_Font.getLineMetrics("Sample characters", m_FRC);
    }

    /**
     * getWidth
     *
     * @param string String
     * @return float
     */
    public float getWidth(String string) {
      if (StringUtil.isEmpty(string)) {
        return 0.0f;
      }
      return getSpacedWidth(string);
    }

    public float getSpacedWidth(String string) {
      if ((string == null) || (string.length() == 0)) {
        return 0.0f;
      }

      char[] chars = string.toCharArray();
      // we'll use the width tables only if there are no character codes outside of the Latin set
      for (int i = 0; i < chars.length; i++) {
        // The tables have 256 entries, so any char above 255 would index past the end. Such
        // strings use font metrics only.
        if ((int) chars[i] > 255) {
          return getBasicWidth(string);
        }
      }

      int[] widthCodes = getWidths();
      if (widthCodes == null) {
        return getBasicWidth(string);
      }

      long widthInKpointsx2 = 0;
      for (int i = 0; i < chars.length; i++) {
        widthInKpointsx2 += widthCodes[(int) chars[i]];
      }
      // average of the table width and the font metrics width
      return (widthInKpointsx2 * m_Font.getSize2D() / 20.0f + getBasicWidth(string)) / 2.0f;
    }

    /**
     * getBasicWidth
     * this employs the font metrics to estimate a width
     * @param string String
     * @return float
     */
    private float getBasicWidth(String string) {
      return (float) m_Font.getStringBounds(string, m_FRC).getWidth() * 20.0f;
    }

    /**
     * getWidths
     * @return int[] the character width table for the font, or null if there is none
     */
    private int[] getWidths() {
      String fontName = m_Font.getName();
      List<int[]> tables = m_Tables.getCharWidthTablesArrayList();
      // Tables exist only for Serif or Times fonts. They are ordered as plain, bold, italic, bold
      // italic at indexes 0 to 3.
      if ("Serif".equals(fontName) || fontName.startsWith("Times")) {
        if (m_Font.isBold() && m_Font.isItalic()) {
          return tables.get(3);
        }
        else if (m_Font.isBold()) {
          return tables.get(1);
        }
        else if (m_Font.isItalic()) {
          return tables.get(2);
        }
        return tables.get(0);
      }
      return null;
    }

    /**
     * getWidth
     *
     * @param string String
     * @param i int
     * @param i1 int
     * @return float
     */
    public float getWidth(String string, int i, int i1) {
      // i is the start index and i1 is the length, not an end index.
      return getWidth(string.substring(i, i + i1));
    }

    /**
     * getWidth
     *
     * @param chars char[]
     * @param i int
     * @param i1 int
     * @return float
     */
    public float getWidth(char[] chars, int i, int i1) {
      return getWidth(new String(chars, i, i1));
    }

    /**
     * getHeight
     *
     * @return float
     */
    public float getHeight() {
      return m_LineMetrics.getHeight() * 20.0f;
    }

    /**
     * getAscent
     *
     * @return float
     */
    public float getAscent() {
      return m_LineMetrics.getAscent() * 20.0f;
    }

    /**
     * getDescent
     *
     * @return float
     */
    public float getDescent() {
      return m_LineMetrics.getDescent() * 20.0f;
    }

    /**
     * getLeading
     *
     * @return float
     */
    public float getLeading() {
      return m_LineMetrics.getLeading() * 20.0f;
    }

    /**
     * getCharWidth
     *
     * @param c char
     * @return float
     */
    public float getCharWidth(char c) {
      return getWidth(new char[] {c}, 0, 1);
    }

  }

  private static FontRenderContext m_FRC = new FontRenderContext(null,
      true, true);
  private static PCLCharWidthTables m_Tables = new PCLCharWidthTables();

}
