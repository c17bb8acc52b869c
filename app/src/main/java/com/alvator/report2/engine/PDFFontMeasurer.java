/*
 * Measures text for a graphic font through an iText BaseFont, returning lengths in twentieths of a
 * point. The constructor converts the font size to points. It then takes the BaseFont from
 * FONT_MAPPED when the AWT font name has an entry there, and otherwise from PDFGenerator's default
 * font mapper. Ascent, descent and leading are computed once there, while widths are requested per
 * call.
 */
package com.alvator.report2.engine;

import com.alvator.graphics.font.Font;
import com.alvator.graphics.font.IFontMeasurer;
import com.alvator.report2.font.FontUtil;
import com.alvator.report2.physical.pdf.PDFGenerator;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.util.HashMap;

public class PDFFontMeasurer implements IFontMeasurer {
    public PDFFontMeasurer(Font font) {
        m_GraphicFont = font;
        // graphic font sizes are in twentieths of a point
        m_GraphicFontSize = m_GraphicFont.getSize() / 20.0F;
        java.awt.Font awtFont = FontUtil.getAWTFont(m_GraphicFont);
        String latin1FontName = "Cp1252";
        String key = awtFont.getFontName();
        Object fontMapped = FONT_MAPPED.get(key);
        if (fontMapped != null) {
            FontMapper fontMapper = (FontMapper)fontMapped;
            String fontName = fontMapper.m_PDFFontName;
            String encodingName = fontMapper.m_Encoding;
            boolean embedded = fontMapper.m_Embedded;
            try {
                // A mapped entry supplies the font name, encoding and embedding flag; if creation
                // fails, the exception is only printed.
                m_BaseFont =
                    BaseFont.createFont(fontName, encodingName, embedded);
            } catch (DocumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            m_BaseFont =
                PDFGenerator.getDefaultFontMapper().awtToPdf(awtFont);
        }
        cacheMetrics();
    }

    public float getWidth(String text) {
        return getSpacedWidth(text);
    }

    /**
     * No extra spacing is applied, so getWidth and getSpacedWidth return the same value; 30.5
     * points at size 240 (12 points) gives 610.
     */
    public float getSpacedWidth(String text) {
        return m_BaseFont.getWidthPoint(text, m_GraphicFontSize)
            * 20.0F;

    }

    public float getCharWidth(char c) {
        return m_BaseFont.getWidthPoint(c, m_GraphicFontSize)
            * 20.0F;
    }

    public float getWidth(String text, int start, int length) {
        // The range covers start up to start + length; the char[] overload first builds a String
        // from the whole array.
        return getWidth(text.substring(start, start + length));
    }

    public float getWidth(char[] text, int start, int length) {
        return getWidth(new String(text).substring(start, start + length));
    }

    public float getHeight() {
        return m_Height;
    }

    private void cacheMetrics() {
        m_Ascent = m_BaseFont.getFontDescriptor(BaseFont.AWT_ASCENT,
            m_GraphicFontSize) * 20.0F;
        // The descent is negated so a value that iText reports below the baseline as negative is
        // stored as positive.
        m_Descent = - m_BaseFont.getFontDescriptor(BaseFont.AWT_DESCENT,
            m_GraphicFontSize) * 20.0F;
        m_Leading = m_BaseFont.getFontDescriptor(BaseFont.AWT_LEADING,
            m_GraphicFontSize) * 20.0F;
        // Ascent 9, descent -3 and leading 1 point at 12 points give 180 + 60 + 20 = 260.
        m_Height = m_Ascent + m_Descent + m_Leading;
    }

    public float getAscent() {
        return m_Ascent;
    }

    public float getDescent() {
        return m_Descent;
    }

    public float getLeading() {
        return m_Leading;
    }

    public static class FontMapper {
        public String m_FontName;
        public String m_PDFFontName;
        public String m_Encoding;
        public boolean m_Embedded;
    }

    /**
     * The map is static, keyed by AWT font name and shared by every measurer.
     */
    private static HashMap<String, Object> FONT_MAPPED =
        new HashMap<String, Object>();

    private BaseFont m_BaseFont;
    private Font m_GraphicFont;
    private float m_GraphicFontSize;
    private float m_Ascent;
    private float m_Descent;
    private float m_Leading;
    private float m_Height;
}
