/*
 * Draws a Line element whose endpoints are stored as fractions of its box, with the denominator
 * set by a divisor. It turns them into absolute twip coordinates and builds a GLine with width,
 * style, arrows and colours, where a missing colour becomes black. The GLine draws through the
 * PDFG2D adapter onto the context's graphics at 1/20 scale, which is then scaled back by 20. The
 * graphics must be a PdfGraphics2D, or the cast throws ClassCastException.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.graphics.BorderStyle;
import com.alvator.graphics.GLine;
import com.alvator.graphics.ILineDrawable;
import com.alvator.report2.logical.model.Line;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.GraphicalRenderContext;
import com.alvator.report2.physical.PhysicalConstants;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;
import com.alvator.ui.StandardColor;
import com.lowagie.text.pdf.PdfGraphics2D;

import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;

public class LineRenderer implements IPhysicalRenderer, PhysicalConstants{
        
    public void render(PhysicalRenderContext ctx, LogicalElement led) {
        GraphicalRenderContext gfxCtx = (GraphicalRenderContext) ctx;
        Line line = (Line) led;

        int x = line.getLeft();
        int y = line.getTop();

        int wd = line.getWidth();
        int ht = line.getHeight();

        // For left 500, width 2000, divisor 100 and X1 25, x1 = 500 + 25 × 2000 / 100 = 1000.
        // Multiplying before dividing keeps precision before integer truncation, and a divisor of
        // 0 throws ArithmeticException.
        int divisor = line.getDivisor();
        int x1 = x + line.getX1() * wd / divisor;
        int y1 = y + line.getY1() * ht / divisor;
        int x2 = x + line.getX2() * wd / divisor;
        int y2 = y + line.getY2() * ht / divisor;

        GLine gline = new GLine();
        gline.setLine(x1, y1, x2, y2);

        gline.setLineWidth(line.getLineWidth());
        // Colour names not found by lookup fall back to black, here and for both arrow colours.
        gline.setLineColor(StandardColor.lookup(line.getLineColor(), Color.BLACK));
        gline.setLineStyle(BorderStyle.get(line.getLineStyle()));

        gline.setArrowStyle1(line.getArrowStyle1());
        gline.setArrowStyle2(line.getArrowStyle2());

        gline.setArrowWidth1(line.getArrowWidth1());
        gline.setArrowWidth2(line.getArrowWidth2());

        gline.setArrowColor1(StandardColor.lookup(line.getArrowColor1(), Color.BLACK));
        gline.setArrowColor2(StandardColor.lookup(line.getArrowColor2(), Color.BLACK));

        PdfGraphics2D pdfGfx = (PdfGraphics2D) gfxCtx.getGraphics();
        // Twips times 0.05 give points while GLine draws; the scale by 20 afterwards restores the
        // factor to 1.
        pdfGfx.scale(0.05, 0.05);        
        gline.draw(new PDFG2D(pdfGfx));
        pdfGfx.scale(20.0, 20.0);
    }
    
    /**
     * Gives this class's logger to callers of the protected accessor.
     */
    protected ElxLoggerJ getLog() {
        return LineRenderer.m_Log;
    }

// +--------------------------------------------------------------------------+
// |                                Fields                                    |
// +--------------------------------------------------------------------------+
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LineRenderer.class);

// +--------------------------------------------------------------------------+
// |                             PDFG2D                                |
// +--------------------------------------------------------------------------+
    public static class PDFG2D implements ILineDrawable {

        /**
         * Adapts a PdfGraphics2D to ILineDrawable by passing each call straight on, so the colour
         * and stroke set while drawing remain on that shared graphics after render returns.
         */
        public PDFG2D(PdfGraphics2D gfx) {
            m_PdfGraphics2D = gfx;
        }

        public void setColor(Color color) {
            m_PdfGraphics2D.setColor(color);
        }

        public void draw(Shape shape) {
            m_PdfGraphics2D.draw(shape);
        }

        public void fill(Shape shape) {
            m_PdfGraphics2D.fill(shape);
        }

        public void setStroke(Stroke stroke) {
            m_PdfGraphics2D.setStroke(stroke);
        }

        private PdfGraphics2D m_PdfGraphics2D;
    }

}
