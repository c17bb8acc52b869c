package com.alvator.map.coloring;

import com.alvator.ui.StandardColor;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Algorithm that has a linear gradient between three given colours.
 * It starts with the first colour and gradually changes to the second across the range,
 * reaching the second colour at half-way,
 * then changing to the third colour gradually.
 */
public class Gradient3ColoringAlgorithm extends PositionBasedColoringAlgorithm {

    @Override
    public void setConfig(String config) {
        String[] items = config.split(SPLIT_REGEXP);
        if (items.length < 3) {
            throw new IllegalArgumentException("Three colours required");
        }
        m_First = StandardColor.lookup(items[0].trim());
        m_Second = StandardColor.lookup(items[1].trim());
        m_Third = StandardColor.lookup(items[2].trim());
    }

    @Override
    public Color getColor(float pos) {
        // Maps each half of the range onto 0..1: pos 0.25 becomes 0.5 between first and second,
        // pos 0.75 becomes 0.5 between second and third.
        if (pos <= 0.5) {
            return Gradient2ColoringAlgorithm.getColorBetween(m_First, m_Second, pos*2);
        } else {
            return Gradient2ColoringAlgorithm.getColorBetween(m_Second, m_Third, (pos-0.5f)*2);
        }
    }

    @Override // IColoringAlgorithm
    public void fillContinuousRange(Graphics2D g, Rectangle bounds, boolean vertical, boolean forward) {
        // Get colours
        Color color1, color3;
        if (forward) {
            color1 = m_First;
            color3 = m_Third;
        } else {
            color1 = m_Third;
            color3 = m_First;
        }

        // Fill two blocks using gradient
        // Start point is minimum, maximum and mid colour
        if (vertical) {
            // Integer halving puts an odd leftover pixel in the second block; height 11 gives 5
            // and 6 rows.
            int diff = bounds.height / 2;
            g.setPaint(new GradientPaint(bounds.x, bounds.y, color1, bounds.x, bounds.y+diff, m_Second));
            // The middle colour is shared by both blocks, and does not swap when forward is false;
            // only the ends swap.
            g.fillRect(bounds.x, bounds.y, bounds.width, diff);
            g.setPaint(new GradientPaint(bounds.x, bounds.y+diff, m_Second, bounds.x, bounds.y+bounds.height, color3));
            g.fillRect(bounds.x, bounds.y+diff, bounds.width, bounds.height-diff);
        } else {
            int diff = bounds.width / 2;
            g.setPaint(new GradientPaint(bounds.x, bounds.y, color1, bounds.x+diff, bounds.y, m_Second));
            g.fillRect(bounds.x, bounds.y, diff, bounds.height);
            g.setPaint(new GradientPaint(bounds.x+diff, bounds.y, m_Second, bounds.x+bounds.width, bounds.y, color3));
            g.fillRect(bounds.x+diff, bounds.y, bounds.width-diff, bounds.height);
        }
    }

    // Internal data
    private Color m_First = new Color(0, 64, 128);
    private Color m_Second = new Color(128, 196, 1);
    private Color m_Third = new Color(128, 196, 1);

}
