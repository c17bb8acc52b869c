package com.alvator.map.coloring;

import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Algorithm that has a linear gradient between two given colours.
 * It starts with the first colour and gradually changes to the second across the range.
 */
public class Gradient2ColoringAlgorithm extends PositionBasedColoringAlgorithm {

    @Override
    public void setConfig(String config) {
        String[] items = config.split(SPLIT_REGEXP);
        if (items.length < 2) {
            throw new IllegalArgumentException("Two colours required");
        }
        m_First = StandardColor.lookup(items[0].trim());
        m_Second = StandardColor.lookup(items[1].trim());
    }

    @Override
    public Color getColor(float pos) {
        return getColorBetween(m_First, m_Second, pos);
    }

    /**
     * Linear blend of RGB components, clamped: t at or below 0 gives col1, at or above 1 gives
     * col2. Example: black to white at t=0.25 gives components 0.25 each. Alpha is dropped to
     * fully opaque.
     */
    public static Color getColorBetween(Color col1, Color col2, float t) {
        // Edge cases
        if (t <= 0.0f) {
            return col1;
        } else if (t >= 1.0f) {
            return col2;
        }

        // Interpolate each component
        float[] rgb1 = col1.getRGBColorComponents(null);
        float[] rgb2 = col2.getRGBColorComponents(null);
        float rgb3[] = new float[3];
        for (int i = 0; i < 3; i++) {
            rgb3[i] = rgb1[i] + (rgb2[i] - rgb1[i]) * t;
        }

        // Build new colour
        return new Color(rgb3[0], rgb3[1], rgb3[2]);
    }

    @Override // IColoringAlgorithm
    public void fillContinuousRange(Graphics2D g, Rectangle bounds, boolean vertical, boolean forward) {
        // Get colours
        Color color1, color2;
        if (forward) {
            color1 = m_First;
            color2 = m_Second;
        } else {
            color1 = m_Second;
            color2 = m_First;
        }

        // Fill one block using gradient
        // Start point is minimum, maximum colour
        if (vertical) {
            // The gradient spans the whole rectangle along one axis, so the bounds edges get
            // exactly the two end colours.
            g.setPaint(new GradientPaint(bounds.x, bounds.y, color1, bounds.x, bounds.y+bounds.height, color2));
        } else {
            g.setPaint(new GradientPaint(bounds.x, bounds.y, color1, bounds.x+bounds.width, bounds.y, color2));
        }
        g.fill(bounds);
    }

    // Internal data
    private Color m_First = new Color(0, 64, 128);
    private Color m_Second = new Color(128, 196, 1);

}
