/*
 * Abstract base for the PDF element renderers. Subclasses supply render, and the helpers either
 * convert a twip rectangle to points or pass image draws on to the context. Every drawImage casts
 * the context to PDFRenderContext, so any other context throws ClassCastException. AWT images are
 * drawn at their pixel size. iText images have their point size multiplied by 20 so that they are
 * sized in twips.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.physical.renderer.IPhysicalRenderer;
import com.alvator.report2.util.MetricConvertor;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public abstract class BasicPhysicalRenderer implements IPhysicalRenderer {

    @Override
    public abstract void render(PhysicalRenderContext context, LogicalElement led);

    /**
     * Changes the caller's rectangle in place rather than returning a new one; each of the four
     * fields is converted on its own through MetricConvertor.twipToPoint.
     */
    protected void convertToPoints(Rectangle rect) {
        rect.x = MetricConvertor.twipToPoint(rect.x);
        rect.y = MetricConvertor.twipToPoint(rect.y);
        rect.width = MetricConvertor.twipToPoint(rect.width);
        rect.height = MetricConvertor.twipToPoint(rect.height);
    }

    protected void drawImage(PhysicalRenderContext context, Graphics g, String name, Image img, int x, int y) {
        // With a null observer, AWT reports -1 for an image whose size is not yet known, and those
        // values then reach the draw call as they are.
        int wd = img.getWidth(null);
        int ht = img.getHeight(null);
        m_Log.debug("drawImage " + x + "," + y + "," + wd + "," + ht);
        ((PDFRenderContext) context).drawImage(img, x, y, wd, ht, 0, 0, wd, ht);
    }

    /**
     * The destination and source are given as corner pairs and turned into origin plus size:
     * destination 100,200,400,500 becomes x 100, y 200, width 300, height 300.
     */
    protected void drawImage(PhysicalRenderContext context, Graphics g, String name, Image img, int x1, int y1, int x2, int y2, int a, int b, int c, int d) {
        m_Log.debug("drawImage dest=" + x1 + "," + y1 + "," + x2 + "," + y2);
        m_Log.debug("           src=" + a + "," + b + "," + c + "," + d);
        ((PDFRenderContext) context).drawImage(img, x1, y1, x2 - x1, y2 - y1, a, b, c - a, d - b);
    }

    /**
     * The source rectangle has the same twip size as the destination, so the image is drawn
     * unscaled; for example, a 72-point-wide image spans 1440 twips.
     */
    protected void drawImage(PhysicalRenderContext context, Graphics g, com.lowagie.text.Image img, float x, float y) {
        // points to twips
        float wd = img.getWidth() * 20.0f;
        float ht = img.getHeight() * 20.0f;
        ((PDFRenderContext) context).drawImage(img, new Rectangle2D.Float(x, y, wd, ht),
                new Rectangle2D.Float(0.0f, 0.0f, wd, ht));
    }

    /**
     * Passes both rectangles through unchanged, so any scaling comes from their size ratio.
     */
    protected void drawImage(PhysicalRenderContext context, Graphics g, com.lowagie.text.Image img, Rectangle2D dst, Rectangle2D src) {
        ((PDFRenderContext) context).drawImage(img, dst, src);
    }

// +--------------------------------------------------------------------------+
// |                                Fields                                    |
// +--------------------------------------------------------------------------+

    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BasicPhysicalRenderer.class);

}
