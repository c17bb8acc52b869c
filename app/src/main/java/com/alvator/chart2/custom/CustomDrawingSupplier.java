package com.alvator.chart2.custom;

import com.alvator.ui.StandardColor;
import com.alvator.ui.StandardPaint;

import java.awt.Paint;

import org.jfree.chart.plot.DefaultDrawingSupplier;

/**
 * A drawing supplier whose series paints come from the chart legend's painters: a pattern other
 * than "None" gives a hatched paint, otherwise the named colour is used. Outline paints, strokes
 * and shapes are JFreeChart's defaults.
 */
public class CustomDrawingSupplier extends DefaultDrawingSupplier {

    private static final long serialVersionUID = 1L;

    public CustomDrawingSupplier() {
        super();
    }

    /**
     * @param colors colour names, one per series
     * @param patterns pattern names, one per series; null entries or "None" use the colour
     */
    public void setPaints(String[] colors, String[] patterns) {
        Paint[] paints = new Paint[colors.length];
        for (int i = 0; i < colors.length; i++) {
            String pattern = (patterns != null && i < patterns.length) ? patterns[i] : null;
            Paint paint = null;
            if (pattern != null && !"None".equals(pattern)) {
                paint = StandardPaint.lookup(pattern);
            }
            if (paint == null) {
                paint = StandardColor.lookup(colors[i]);
            }
            paints[i] = paint;
        }
        setPaints(paints);
    }

    /**
     * Sets the paints handed out in turn, starting again with the first.
     */
    public void setPaints(Paint[] paints) {
        m_Paints = paints;
        m_Next = 0;
    }

    @Override
    public Paint getNextPaint() {
        if (m_Paints == null || m_Paints.length == 0) {
            return super.getNextPaint();
        }
        Paint result = m_Paints[m_Next % m_Paints.length];
        m_Next++;
        return result;
    }

    private Paint[] m_Paints;
    private int m_Next;
}
