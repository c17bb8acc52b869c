/*
 * Writes an open polyline as an RTF drawing object whose points are offsets from their bounding
 * box's top-left corner. SetPoints computes that box, and writeShape, getX and getY read it.
 */
package com.alvator.rtf;

import java.io.IOException;

/**
 * An open line through the given points (twips).
 */
public class RTFPolyline extends RTFShape {

    public void setPoints(int[] xs, int[] ys) {
        m_Xs = xs;
        m_Ys = ys;
        // Only the first n points count for the box and the output, n being the shorter array's
        // length.
        int n = Math.min(xs.length, ys.length);
        m_MinX = Integer.MAX_VALUE;
        m_MinY = Integer.MAX_VALUE;
        m_MaxX = Integer.MIN_VALUE;
        m_MaxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            m_MinX = Math.min(m_MinX, xs[i]);
            m_MinY = Math.min(m_MinY, ys[i]);
            m_MaxX = Math.max(m_MaxX, xs[i]);
            m_MaxY = Math.max(m_MaxY, ys[i]);
        }
    }

    @Override
    protected void writeShape(RTFWriter out) throws IOException {
        int n = Math.min(m_Xs.length, m_Ys.length);
        out.command("dppolyline");
        out.command("dppolycount" + n);
        for (int i = 0; i < n; i++) {
            // Points (10,40), (50,20) and (30,60) anchor at (10,20) and become (0,20), (40,0) and
            // (20,40), with a size of 40 by 40.
            out.command("dpptx" + (m_Xs[i] - m_MinX));
            out.command("dppty" + (m_Ys[i] - m_MinY));
        }
        out.command("dpxsize" + (m_MaxX - m_MinX));
        out.command("dpysize" + (m_MaxY - m_MinY));
    }

    @Override
    protected int getX() {
        return m_MinX;
    }

    @Override
    protected int getY() {
        return m_MinY;
    }

    private int[] m_Xs = new int[0];
    private int[] m_Ys = new int[0];
    private int m_MinX;
    private int m_MinY;
    private int m_MaxX;
    private int m_MaxY;
}
