/*
 * Lays out and draws the attributed text gathered by RtfWalker into a Graphics2D inside a given
 * rectangle, one paragraph per renderACS call. The constructor puts the pen at the rectangle's
 * top-left corner. renderACS breaks the paragraph into lines with LineBreakMeasurer, applies
 * first-line indent, justification, alignment and line spacing from each chunk's attributes, and
 * moves m_Y down line by line so the next paragraph starts below. An empty paragraph only moves
 * m_Y by the height of one blank line, and either way the paragraph buffer is replaced and m_X
 * reset.
 */
package com.alvator.rtf;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * Graphics document walker.
 */
public class RtfGraphicsWalker extends RtfWalker {

    public RtfGraphicsWalker(Rectangle2D innerBounds,
            Graphics2D g) {
        this(innerBounds, g, false);
    }

    /**
     * With test true, lines with an explicit line spacing are measured and advanced but not drawn;
     * lines without one are still drawn.
     */
    public RtfGraphicsWalker(Rectangle2D innerBounds,
            Graphics2D g, boolean test) {
        m_Rectangle = innerBounds;
        m_Graphics = g;
        m_Test = test;
        m_X = (float) m_Rectangle.getX();
        m_Y = (float) m_Rectangle.getY();
        m_Bottom = m_Y;
    }

    protected void renderACS() {
        FontRenderContext frc = this.m_Graphics.getFontRenderContext();
        if (m_ACS.getChunkCount() > 0) {
            boolean firstLine = true;
            LineBreakMeasurer measurer = new LineBreakMeasurer(m_ACS
                    .getIterator(), frc);
            int endIndex = m_ACS.getEndIndex();
            while (measurer.getPosition() < endIndex) {
                ACS.Chunk chunk = m_ACS.getChunkForIndex(measurer
                        .getPosition());
                String alignment = (String) chunk.values
                        .get(ACI.ALIGNMENT);
                Float justify = (Float) chunk.values
                        .get(TextAttribute.JUSTIFICATION);
                Integer spacing = (Integer) chunk.values
                        .get(ACI.LINE_SPACING);
                Integer indent = (Integer) chunk.values
                        .get(ACI.FIRST_LINE_INDENT);
                float px = m_X;
                float bw = (float) m_Rectangle.getWidth();
                // The indent applies only to the paragraph's first line and is given in twips: 720
                // twips is 36 points, so a 400-point width becomes 364 and the line starts 36
                // points further right; an indent wider than the box is ignored.
                if (firstLine && indent != null) {
                    // twips to points
                    float indentVal = indent
                            .intValue()
                            / 20.0F;
                    if (indentVal > bw)
                        indentVal = 0;
                    bw -= indentVal;
                    px += indentVal;
                }

                TextLayout layout = measurer.nextLayout(bw);
                // Full justification stretches every line but the last one, which is recognised by
                // the measurer having reached the end.
                if (TextAttribute.JUSTIFICATION_FULL.equals(justify)
                        && measurer.getPosition() < endIndex) {
                    layout = layout.getJustifiedLayout(bw);
                }
                // With bw 364 and a line advance of 300, centering adds 32 points and right
                // alignment adds 64.
                if ("Center".equals(alignment)) {
                    px += (bw - layout.getAdvance()) / 2;
                } else if ("Right".equals(alignment)) {
                    px += bw - layout.getAdvance();
                }
                // Without explicit spacing the baseline sits one ascent below the line top,
                // m_Bottom records the descent, and the next line starts after the leading.
                if (spacing == null) {
                    this.m_Bottom = m_Y + layout.getAscent();
                    layout.draw(this.m_Graphics, px, this.m_Bottom);
                    this.m_Bottom += layout.getDescent();
                    this.m_Y = this.m_Bottom + layout.getLeading();
                } else {
                    // Spacing is in twips and only its magnitude is used: both 240 and -240 give a
                    // 12-point line whose baseline is drawn at the line's bottom, whatever the
                    // font size.
                    float sv = spacing.intValue()
                            / 20.0F;
                    if (sv < 0)
                        this.m_Bottom = m_Y - sv;
                    else
                        this.m_Bottom = m_Y + sv;
                    if (!this.m_Test) {
                        layout.draw(this.m_Graphics, px,
                            this.m_Bottom);
                    }
                    m_Y = this.m_Bottom;

                }
                firstLine = false;
            }
        } else {
            // An empty paragraph is measured with a single space carrying the current attributes;
            // negative spacing advances exactly its magnitude, and positive spacing is a minimum,
            // so a natural height of 14 with spacing 12 advances 14.
            Map map = convertMap();
            m_ACS.add(" ", map);
            Integer spacing = (Integer) map
                    .get(ACI.LINE_SPACING);
            if (spacing == null) {
                TextLayout layout = new TextLayout(m_ACS.getIterator(), frc);
                m_Y += layout.getAscent() + layout.getDescent()
                        + layout.getLeading();
            } else {
                float sval = spacing
                        .intValue()
                        / 20.0F;
                if (sval < 0) {
                    m_Y -= sval;
                } else {
                    TextLayout layout = new TextLayout(m_ACS
                            .getIterator(), frc);
                    float vspace = layout.getAscent()
                            + layout.getDescent() + layout.getLeading();
                    if (vspace < sval)
                        vspace = sval;
                    m_Y += vspace;
                }
            }
        }
        // A fresh buffer and left-edge x prepare the next paragraph; m_Y is kept so it follows
        // this one.
        m_ACS = new ACS();
        m_X = (float) m_Rectangle.getX();
    }

    private Rectangle2D m_Rectangle;
    private Graphics2D m_Graphics;
    private boolean m_Test;
}
