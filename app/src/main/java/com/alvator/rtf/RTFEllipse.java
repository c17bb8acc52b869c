/*
 * Writes an ellipse as an RTF drawing object inside the bounds it inherits from the rectangle.
 */
package com.alvator.rtf;

import java.io.IOException;

/**
 * An ellipse inside the given bounds (twips).
 */
public class RTFEllipse extends RTFRect {

    @Override
    protected void writeShape(RTFWriter out) throws IOException {
        out.command("dpellipse");
        out.command("dpxsize" + m_Width);
        out.command("dpysize" + m_Height);
    }

    @Override
    public void write(RTFWriter out) throws IOException {
        // Forces all four sides so the rectangle's single-shape path is always taken, never its
        // per-side lines.
        m_Sides = 15;
        super.write(out);
    }
}
