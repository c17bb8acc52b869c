/*
 * Writes a straight segment as an RTF drawing line anchored at the smaller of each coordinate, so
 * both end points are written as offsets from that corner.
 */
package com.alvator.rtf;

import java.io.IOException;

/**
 * A straight line between two points (twips).
 */
public class RTFLine extends RTFShape {

    public void setEnds(int x1, int y1, int x2, int y2) {
        m_X1 = x1;
        m_Y1 = y1;
        m_X2 = x2;
        m_Y2 = y2;
    }

    @Override
    protected void writeShape(RTFWriter out) throws IOException {
        out.command("dpline");
        // Ends (100,500) and (300,200) anchor at (100,200), giving points (0,300) and (200,0) and
        // a 200 by 300 size.
        out.command("dpptx" + (m_X1 - getX()));
        out.command("dppty" + (m_Y1 - getY()));
        out.command("dpptx" + (m_X2 - getX()));
        out.command("dppty" + (m_Y2 - getY()));
        out.command("dpxsize" + Math.abs(m_X2 - m_X1));
        out.command("dpysize" + Math.abs(m_Y2 - m_Y1));
    }

    @Override
    protected int getX() {
        return Math.min(m_X1, m_X2);
    }

    @Override
    protected int getY() {
        return Math.min(m_Y1, m_Y2);
    }

    private int m_X1;
    private int m_Y1;
    private int m_X2;
    private int m_Y2;
}
