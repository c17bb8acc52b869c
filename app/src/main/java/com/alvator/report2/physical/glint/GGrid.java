/*
 * Draws a character grid through an IGlint. The font and colour are registered with the glint
 * first, then the inherited calculate step runs, then construction lines and box borders are
 * drawn, and finally the text is drawn in the order set by the writing mode. The font and colour
 * ids stored in fields during draw are reused by drawCenteredString, so that method depends on
 * draw having defined them. A private render-context subclass carries the glint through the
 * inherited grid code, and each drawing helper casts the context back to it to reach the glint.
 */
package com.alvator.report2.physical.glint;

import com.alvator.glint.Color;
import com.alvator.glint.Font;
import com.alvator.glint.IGlint;
import com.alvator.glint.Pen;
import com.alvator.graphics.WritingMode;
import com.alvator.graphics.grid.GridRenderContext;
import com.alvator.ui.StandardColor;

import java.awt.Point;

public class GGrid extends com.alvator.graphics.grid.GGrid {
    public void draw(IGlint glint) {
        int fontStyle = m_Font.getStyle();
        // style bit for underline
        if (m_FontUnderline) {
            fontStyle |= 4;
        }
        // style bit for strikethrough
        if (m_FontStrikethrough) {
            fontStyle |= 8;
        }
        // The font id is defined anew on each draw call from the inherited font's name and size
        // plus the decorated style, so changes to underline and strikethrough take effect on the
        // next draw.
        m_FontId = glint.defineFont(Font.newInstance(m_Font.getName(),
                fontStyle, m_Font.getSize()));

        m_FontColorId = glint.defineColor(Color.newInstance(m_FontColor));

        GridRenderContext context = new GlintGridRenderContext(glint);

        calculate();
        drawConstructionLines(context);
        drawBoxLines(context);

        // The return comes after both line passes, so a grid whose font colour is NONE still shows
        // its lines but no text.
        if (m_FontColor == StandardColor.NONE) return;

        // A writing mode other than these four draws no text.
        if (m_WritingMode == WritingMode.LR_TB)
            renderBoxesLRTB(context);
        else if (m_WritingMode == WritingMode.RL_TB)
            renderBoxesRLTB(context);
        else if (m_WritingMode == WritingMode.TB_RL)
            renderBoxesTBRL(context);
        else if (m_WritingMode == WritingMode.TB_LR)
            renderBoxesTBLR(context);
    }

    /**
     * Set in draw and read by drawCenteredString; null until draw has run.
     */
    protected IGlint.FontId m_FontId;
    protected IGlint.ColorId m_FontColorId;

    protected void drawConstructionLines(GridRenderContext context) {
        if (m_ConstructionColor != null) {
            IGlint glint = ((GlintGridRenderContext) context).getGlint();
            IGlint.PenId penId = glint.definePen(Pen.newInstance(Color.newInstance(
                    m_ConstructionColor), 1));

            // Vertical lines start at m_Left and step by the box width while they stay at or
            // before m_Right. With left 0, right 250 and width 100, lines fall at 0, 100 and 200,
            // so a right edge that is not a whole number of boxes away gets no line.
            for (int x = m_Left; x <= m_Right;) {
                glint.drawLine(penId, x, m_Top, x, m_Bottom);
                x += m_BoxSize.width;
            }

            for (int y = m_Top; y <= m_Bottom;) {
                glint.drawLine(penId, m_Left, y, m_Right, y);
                y += m_BoxSize.height;
            }
        }
    }

    protected void drawBoxLines(GridRenderContext context) {
        if (m_BoxColor != null) {
            IGlint glint = ((GlintGridRenderContext) context).getGlint();
            IGlint.PenId penId = glint.definePen(Pen.newInstance(
                    Color.newInstance(m_BoxColor), 20));

            if (m_BoxTop || m_BoxBottom) {
                int top = m_Top;
                int bottom = m_Bottom;

                // When only one border is requested, the range is trimmed by one row: with no top
                // border the first line starts one row down, and with no bottom border the last
                // line stops one row up. With both borders, every row boundary from m_Top to
                // m_Bottom is drawn.
                if (!m_BoxTop)
                    top += m_BoxSize.height;
                else if (!m_BoxBottom) bottom -= m_BoxSize.height;

                for (int y = top; y <= bottom; y += m_BoxSize.height) {
                    glint.drawLine(penId, m_Left, y, m_Right, y);
                }
            }

            if (m_BoxSides) {
                if (m_BoxHeight > 0) {
                    // m_BoxHeight is a percentage of the box height; a value of 100 or more draws
                    // full-height side lines from m_Top to m_Bottom.
                    if (m_BoxHeight >= 100) {
                        for (int x = m_Left; x <= m_Right; x += m_BoxSize.width) {
                            glint.drawLine(penId, x, m_Top, x, m_Bottom);
                        }
                    } else {
                        // Below 100, each row gets short side ticks rising from its bottom edge.
                        // With m_Top 0, a box height of 300 and m_BoxHeight 40, height is 120, so
                        // in the row ending at y=300 the ticks run from 180 to 300.
                        int height = (m_BoxHeight * m_BoxSize.height) / 100;
                        for (int y = m_Top + m_BoxSize.height; y <= m_Bottom; y += m_BoxSize.height) {
                            int bottom = y;
                            int top = bottom - height;
                            for (int x = m_Left; x <= m_Right; x += m_BoxSize.width) {
                                glint.drawLine(penId, x, top, x, bottom);
                            }
                        }
                    }
                }
            }
        }
    }

    protected void drawCenteredString(GridRenderContext context, Point location,
                                      String text, double angle) {
        IGlint glint = ((GlintGridRenderContext) context).getGlint();
        // Half the ascent shifts the text so it sits about centred on the location point.
        // Unrotated text is shifted along y; rotated text is shifted along x, toward +x for minus
        // ninety degrees and toward -x otherwise.
        int y = (int) m_FontMeasurer.getAscent() / 2;
        if (angle == 0) {
            glint.drawText(m_FontId, m_FontColorId, location.x + m_CharacterOffsetX, location.y + y + m_CharacterOffsetY,
                    3, text);
        } else if (angle == -NINETY_DEGREES) {
            glint.drawRotatedText(m_FontId, m_FontColorId, location.x + y + m_CharacterOffsetY, location.y +
                    m_CharacterOffsetX, 3, 90, text);
        } else {
            glint.drawRotatedText(m_FontId, m_FontColorId, location.x - y - m_CharacterOffsetY, location.y +
                    m_CharacterOffsetX, 3, 270, text);
        }
    }

    /**
     * Lets the inherited grid code pass the glint around as a GridRenderContext.
     */
    private static class GlintGridRenderContext extends GridRenderContext {
        public GlintGridRenderContext(IGlint glint) {
            m_Glint = glint;
        }

        public IGlint getGlint() {
            return m_Glint;
        }

        private IGlint m_Glint;
    }
}
