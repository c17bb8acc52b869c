package com.alvator.chart2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import org.jfree.chart.plot.DrawingSupplier;

public class LimnDrawingSupplier implements DrawingSupplier {

    /**
     * creates a new <code>LimnDrawingSupplier</code> object
     *
     * @param paints  the paint definitions.
     */
    public LimnDrawingSupplier(Color[] paints) { 
        // The array is kept by reference, not copied, so later changes by the caller show up in
        // the colors handed out.
        m_Paint = paints;
    }    

    /**
     * This is the method to obtain the next outline paint
     *
     * @return the paint object
     */
    public Paint getNextOutlinePaint() {
        return null;
    }

    /**
     * This is the method to obtain the next outline stroke
     *
     * @return the stroke object
     */
    public Stroke getNextOutlineStroke() {
        return null;
    }

    /**
     * This is the method to obtain the next paint
     *
     * @return the paint object
     */
    public Paint getNextPaint() {
        // The index is wrapped before use rather than after, so the colors cycle endlessly: with
        // six colors, calls seven and eight return the first and second again. An empty array
        // makes this modulo throw ArithmeticException.
        m_PaintIndex %= m_Paint.length;
        return m_Paint[m_PaintIndex++];
    }

    /**
     * This is the method to obtain the next fill paint
     *
     * @return the paint object
     */
    public Paint getNextFillPaint() {
        // Shares the index with getNextPaint, so mixing the two calls advances a single cycle
        // rather than two separate ones.
        m_PaintIndex %= m_Paint.length;
        return m_Paint[m_PaintIndex++];
    }

    /**
     * This is the method to obtain the next shape in the sequence
     *
     * @return the shape object
     */
    public Shape getNextShape() {
        return null;
    }

    /**
     * This is a method to obtain the next stroke
     *
     * @return the stroke object
     */
    public Stroke getNextStroke() {
        return null;
    }


    // internal attributes

    /**
     * The paint sequence.
     */
    private Color[] m_Paint;

    /**
     * The index of the current paint.
     */
    private int m_PaintIndex;

}
