package com.alvator.rtf;

import java.awt.Color;
import java.io.IOException;

/**
 * A drawing object placed on the page (RTF \do group, positions in twips from the page corner),
 * with its line width, style (RTFConstants) and colour, and a fill colour (none when null).
 */
public abstract class RTFShape extends RTFChunk {

    public void setLineWidth(int width) {
        m_LineWidth = width;
    }

    public void setLineStyle(String style) {
        m_LineStyle = style;
    }

    public void setLineColor(Color color) {
        m_LineColor = color;
    }

    public void setFillColor(Color color) {
        m_FillColor = color;
    }

    /** The drawing-object words of the shape itself (kind, size, points). */
    protected abstract void writeShape(RTFWriter out) throws IOException;

    /** The anchor of the shape: its top-left corner. */
    protected abstract int getX();

    protected abstract int getY();

    @Override
    public void write(RTFWriter out) throws IOException {
        out.push();
        out.command("*\\do");
        out.command("dobxpage");
        out.command("dobypage");
        out.command("dodhgt" + (m_Z++));
        writeShape(out);
        out.command("dpx" + getX());
        out.command("dpy" + getY());
        if (m_LineColor == null || m_LineWidth <= 0) {
            out.command("dplinehollow");
        } else {
            if (RTFConstants.DASHES.equals(m_LineStyle)) {
                out.command("dplinedash");
            } else if (RTFConstants.DOTS.equals(m_LineStyle)) {
                out.command("dplinedot");
            } else {
                out.command("dplinesolid");
            }
            out.command("dplinew" + m_LineWidth);
            out.command("dplinecor" + m_LineColor.getRed());
            out.command("dplinecog" + m_LineColor.getGreen());
            out.command("dplinecob" + m_LineColor.getBlue());
        }
        if (m_FillColor != null) {
            out.command("dpfillpat1");
            out.command("dpfillfgcr" + m_FillColor.getRed());
            out.command("dpfillfgcg" + m_FillColor.getGreen());
            out.command("dpfillfgcb" + m_FillColor.getBlue());
        } else {
            out.command("dpfillpat0");
        }
        out.pop();
    }

    protected int m_LineWidth;
    protected String m_LineStyle = RTFConstants.SOLID;
    protected Color m_LineColor;
    protected Color m_FillColor;

    /** Drawing order: later shapes lie above earlier ones. */
    private static int m_Z = 1;
}
