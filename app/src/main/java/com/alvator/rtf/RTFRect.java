package com.alvator.rtf;

import java.io.IOException;

/**
 * A rectangle (twips), its corners rounded when a rounding radius is set. The sides mask (1 left,
 * 2 top, 4 right, 8 bottom) chooses the borders drawn; all four where not set.
 */
public class RTFRect extends RTFShape {

    public void setBounds(int x, int y, int width, int height) {
        m_X = x;
        m_Y = y;
        m_Width = width;
        m_Height = height;
    }

    public void setSides(int sides) {
        m_Sides = sides;
    }

    public void setRoundingRadius(int radius) {
        m_Radius = radius;
    }

    @Override
    public void write(RTFWriter out) throws IOException {
        if (m_Sides == 15 || m_LineColor == null) {
            super.write(out);
            return;
        }
        // some sides only: the fill as a borderless rectangle, then each side as a line
        if (m_FillColor != null) {
            RTFRect fill = new RTFRect();
            fill.setBounds(m_X, m_Y, m_Width, m_Height);
            fill.setFillColor(m_FillColor);
            fill.write(out);
        }
        int[][] sides = {
            {1, m_X, m_Y, m_X, m_Y + m_Height},
            {2, m_X, m_Y, m_X + m_Width, m_Y},
            {4, m_X + m_Width, m_Y, m_X + m_Width, m_Y + m_Height},
            {8, m_X, m_Y + m_Height, m_X + m_Width, m_Y + m_Height}};
        for (int[] side : sides) {
            if ((m_Sides & side[0]) != 0) {
                RTFLine line = new RTFLine();
                line.setEnds(side[1], side[2], side[3], side[4]);
                line.setLineColor(m_LineColor);
                line.setLineStyle(m_LineStyle);
                line.setLineWidth(m_LineWidth);
                line.write(out);
            }
        }
    }

    @Override
    protected void writeShape(RTFWriter out) throws IOException {
        out.command("dprect");
        if (m_Radius > 0) {
            out.command("dproundr");
        }
        out.command("dpxsize" + m_Width);
        out.command("dpysize" + m_Height);
    }

    @Override
    protected int getX() {
        return m_X;
    }

    @Override
    protected int getY() {
        return m_Y;
    }

    protected int m_X;
    protected int m_Y;
    protected int m_Width;
    protected int m_Height;
    protected int m_Sides = 15;
    protected int m_Radius;
}
