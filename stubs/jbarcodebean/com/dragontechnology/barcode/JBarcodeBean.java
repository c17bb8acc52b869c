/*
 * Stand-in for the com.dragontechnology.barcode library (JBarcodeBean), which no registry serves.
 * Only the members this program calls; the symbols are made with zxing where it has a writer.
 */
package com.dragontechnology.barcode;

import com.alvator.barcode.IBarcodeBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Paints a one-dimensional barcode: the strategy's elements at the narrowest bar width, the given
 * bar height, the label text under the bars when shown, centred and turned by the angle.
 */
public class JBarcodeBean extends JComponent implements IBarcodeBean {

    public JComponent getComponent() {
        return this;
    }

    public void setCode(String code) {
        m_Code = code;
    }

    public String getCode() {
        return m_Code;
    }

    public void setCodeType(BarcodeStrategy strategy) {
        m_Strategy = strategy;
    }

    public void setBarcodeBackground(Color color) {
        m_Background = color;
    }

    public void setBarcodeHeight(int height) {
        m_BarHeight = height;
    }

    public void setNarrowestBarWidth(int width) {
        m_NarrowWidth = Math.max(1, width);
    }

    public void setAngleDegrees(double angle) {
        m_Angle = angle;
    }

    public void setCheckDigit(boolean checkDigit) throws BarcodeException {
        int flag = m_Strategy == null ? BarcodeStrategy.OPTIONAL_CHECKSUM : m_Strategy.requiresChecksum();
        if (flag == BarcodeStrategy.MANDATORY_CHECKSUM && !checkDigit) {
            throw new BarcodeException("Check digit required");
        }
        if (flag == BarcodeStrategy.NO_CHECKSUM && checkDigit) {
            throw new BarcodeException("Check digit not supported");
        }
        m_CheckDigit = checkDigit;
    }

    public void setShowText(boolean showText) {
        m_ShowText = showText;
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        Dimension size = getSize();
        g2.setColor(m_Background != null ? m_Background : Color.WHITE);
        g2.fillRect(0, 0, size.width, size.height);
        if (m_Strategy == null || m_Code == null) {
            g2.dispose();
            return;
        }
        EncodedBarcode encoded;
        try {
            encoded = m_Strategy.encode(m_Code, m_CheckDigit);
        } catch (BarcodeException e) {
            g2.setColor(Color.RED);
            g2.drawString(e.getMessage(), 2, Math.max(12, size.height / 2));
            g2.dispose();
            return;
        }
        int modules = 0;
        for (BarcodeElement e : encoded.elements) {
            modules += e.width;
        }
        int width = modules * m_NarrowWidth;
        Font font = new Font("SansSerif", Font.PLAIN, 10);
        FontMetrics fm = g2.getFontMetrics(font);
        int textHeight = m_ShowText ? fm.getHeight() : 0;
        int height = m_BarHeight > 0 ? m_BarHeight : Math.max(1, size.height - textHeight);
        g2.translate(size.width / 2.0, size.height / 2.0);
        g2.rotate(Math.toRadians(m_Angle));
        g2.translate(-width / 2.0, -(height + textHeight) / 2.0);
        g2.setColor(Color.BLACK);
        int x = 0;
        for (BarcodeElement e : encoded.elements) {
            if (e.bar) {
                g2.fillRect(x, 0, e.width * m_NarrowWidth, height);
            }
            x += e.width * m_NarrowWidth;
        }
        if (m_ShowText) {
            String text = encoded.leftText + " " + encoded.centerText + " " + encoded.rightText;
            text = text.trim();
            g2.setFont(font);
            g2.drawString(text, (width - fm.stringWidth(text)) / 2, height + fm.getAscent());
        }
        g2.dispose();
    }

    private String m_Code;
    private BarcodeStrategy m_Strategy;
    private Color m_Background = Color.WHITE;
    private int m_BarHeight;
    private int m_NarrowWidth = 1;
    private double m_Angle;
    private boolean m_CheckDigit;
    private boolean m_ShowText = true;
}
