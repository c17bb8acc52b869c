/*
 * Draws black-on-white 8 by 8 hatch tiles on demand and wraps each as a repeating texture paint.
 */
package com.alvator.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.util.Locale;

/**
 * Named fill patterns (black hatching on white), looked up like StandardColor names.
 */
public final class StandardPaint {

    /**
     * The seven names that the lookup switch accepts, in display form.
     */
    public static final String[] NAMES = {
        "Horizontal", "Vertical", "Diagonal", "BackDiagonal", "Cross", "DiagonalCross", "Dots"
    };

    /**
     * Case-insensitive, spaces ignored; null for "None", null or unknown names.
     */
    public static Paint lookup(String name) {
        if (name == null) {
            return null;
        }
        // Drops spaces and lower-cases, so "Back Diagonal" and "BACKDIAGONAL" both match
        // backdiagonal.
        String key = name.replace(" ", "").toLowerCase(Locale.ENGLISH);
        // Each call draws a fresh tile; nothing is cached.
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(Color.black);
        // The middle row or column, 4 when the size is 8.
        int m = SIZE / 2;
        switch (key) {
            case "horizontal":
                g.drawLine(0, m, SIZE, m);
                break;
            case "vertical":
                g.drawLine(m, 0, m, SIZE);
                break;
            case "diagonal":
                // Runs corner to corner so that adjacent tiles join into continuous slanted lines.
                g.drawLine(0, SIZE - 1, SIZE - 1, 0);
                break;
            case "backdiagonal":
                g.drawLine(0, 0, SIZE - 1, SIZE - 1);
                break;
            case "cross":
                g.drawLine(0, m, SIZE, m);
                g.drawLine(m, 0, m, SIZE);
                break;
            case "diagonalcross":
                g.drawLine(0, SIZE - 1, SIZE - 1, 0);
                g.drawLine(0, 0, SIZE - 1, SIZE - 1);
                break;
            case "dots":
                // A 2 by 2 dot covering pixels 3 and 4 in each direction.
                g.fillRect(m - 1, m - 1, 2, 2);
                break;
            // Covers None as well as unknown names; the graphics are released before returning.
            default:
                g.dispose();
                return null;
        }
        g.dispose();
        // The anchor rectangle equals the tile, so the pattern repeats every 8 pixels.
        return new TexturePaint(image, new Rectangle(0, 0, SIZE, SIZE));
    }

    private static final int SIZE = 8;

    private StandardPaint() {
    }
}
