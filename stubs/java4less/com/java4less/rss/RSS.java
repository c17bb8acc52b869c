/*
 * Stand-in for the commercial com.java4less.rss (GS1 DataBar) library, which no registry serves.
 * Only the members this program calls. It does not draw true DataBar symbols: it draws the code
 * as Code 128 (zxing) with the text under it, sized by the module width.
 */
package com.java4less.rss;

import com.google.zxing.oned.Code128Writer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class RSS {
    public static final int FORMAT_REGULAR = 0;
    public static final int FORMAT_TRUNCATED = 1;
    public static final int FORMAT_STACKED = 2;
    public static final int FORMAT_STACKED_OMNIDIRECTIONAL = 3;
    public static final int FORMAT_LIMITED = 4;
    public static final int FORMAT_EXPANDED = 5;
    public static final int FORMAT_EXPANDED_STACKED = 6;

    public RSS(int format) {
        m_Format = format;
    }

    public int getFormat() {
        return m_Format;
    }

    public void setCode(String code) {
        m_Code = code;
    }

    /** The width of a module in pixels. */
    public void setX(int x) {
        m_X = Math.max(1, x);
    }

    /** The font of the text under the bars; null draws no text. */
    public void setTextFont(Font font) {
        m_Font = font;
    }

    public void paint(Graphics g) {
        boolean[] modules = new Code128Writer().encode(m_Code == null ? "" : m_Code.replaceAll("[()]", ""));
        int barHeight = 33 * m_X;
        g.setColor(Color.BLACK);
        for (int i = 0; i < modules.length; i++) {
            if (modules[i]) {
                g.fillRect(i * m_X, 0, m_X, barHeight);
            }
        }
        int width = modules.length * m_X;
        int height = barHeight;
        if (m_Font != null && m_Code != null) {
            g.setFont(m_Font);
            FontMetrics fm = g.getFontMetrics();
            g.drawString(m_Code, Math.max(0, (width - fm.stringWidth(m_Code)) / 2), barHeight + fm.getAscent());
            height += fm.getHeight();
            width = Math.max(width, fm.stringWidth(m_Code));
        }
        m_PaintSize = new Dimension(width, height);
    }

    /** The size the last paint took. */
    public Dimension getPaintSize() {
        return m_PaintSize;
    }

    private final int m_Format;
    private String m_Code;
    private int m_X = 1;
    private Font m_Font = new Font("SansSerif", Font.PLAIN, 10);
    private Dimension m_PaintSize = new Dimension();
}
