/*
 * Renders an Image element into a PDF. It gets an iText image either by converting the element's
 * AWT image or, when there is none, by looking up the picture name in the PDFRenderContext.
 * renderImage then places the image in the element's twip box according to the size mode and
 * alignment. If the element has a URL, it also adds a link.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.report2.logical.model.Image;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.alvator.report2.raw.constants.Alignment;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ImageRenderer extends BasicPhysicalRenderer {
     
    public void render(PhysicalRenderContext ctx, LogicalElement led) {
        
        Image image = (Image) led;
        java.awt.Image srcImg;

        com.lowagie.text.Image dstImg = null;

        srcImg = image.getImage();

        // Without an AWT image, the named picture comes from the context; a null result, like a
        // failed conversion below, means nothing is drawn and no link is added.
        if (srcImg == null) {
            String name = image.getPicture();
            dstImg = ((PDFRenderContext) ctx).getITextImage(name);
        } else {
            try {
                dstImg = com.lowagie.text.Image.getInstance(srcImg, null);
            } catch (Exception ex) {
                m_Log.error("Can't process image: " + ex);
            }
        }

        if (dstImg != null) {
            renderImage((PDFRenderContext)ctx,image,dstImg);
        }
    }
    
    /**
     * Box values are twips, while iText image sizes are points, so they are multiplied by 20: a
     * 100-point image is 2000 twips.
     */
    protected void renderImage(PDFRenderContext ctx, Image image, com.lowagie.text.Image dstImg) {           
        
        Graphics2D g2d = (Graphics2D) ctx.getGraphics();
        
        float oy = image.getTop();
        float ox = image.getLeft();
        float wid = image.getWidth();
        float hgt = image.getHeight();
            
        String hAlign = image.getHorizontalAlign();
        String vAlign = image.getVerticalAlign();
        int align = Alignment.getAlignmentId(hAlign, vAlign);
        String method = image.getSizeMode();
        
        float imageWidth = dstImg.getWidth()*20.0f;
        float imageHeight = dstImg.getHeight()*20.0f;
        
        Rectangle2D.Double rect = new Rectangle2D.Double(ox,oy,wid,hgt);
        // Clip draws the image at its natural size, positioned by alignment; Stretch maps the
        // whole image onto the whole box, ignoring aspect ratio; Zoom scales with aspect
        // preserved. Any other mode draws nothing, but the link is still added, and a null mode
        // throws NullPointerException.
        if (method.equals("Clip")) {
            Rectangle2D subrect = Alignment.positionRect(rect, imageWidth, imageHeight, align);
            drawImage(ctx, g2d, dstImg,(float) subrect.getMinX(), (float) subrect.getMinY());
        } else if (method.equals("Stretch")) {
            drawImage(ctx, g2d, dstImg,
                    rect, new Rectangle2D.Float(0.0f, 0.0f, imageWidth, imageHeight));
        } else if (method.equals("Zoom")) {
            // For a 4000 × 2000 box and a 2000 × 2000 image, zoomX is 2 and zoomY is 1. The
            // smaller factor applies, giving 2000 × 2000, which alignment then positions inside
            // the box.
            float zoomX = wid / imageWidth;
            float zoomY = hgt / imageHeight;
            float zoomWid;
            float zoomHgt;
            // scale by the smaller factor so the image fits inside the box
            if (zoomX >= zoomY) {
                zoomWid = zoomY * imageWidth;
                zoomHgt = hgt;
            } else {
                zoomWid = wid;
                zoomHgt = zoomX * imageHeight;
            }
            drawImage(ctx, g2d, dstImg,
                    Alignment.positionRect(rect, zoomWid, zoomHgt, align),
                    new Rectangle2D.Float(0.0f, 0.0f, imageWidth, imageHeight));
        }

        String url = image.getURL();

        // The link covers the whole element box rather than only the drawn image, and uses float
        // division by 20, unlike GridRenderer's integer division.
        if (StringUtil.notEmpty(url)) {
            PdfContentByte cb = ctx.getDirectContent();
            PdfAction action = new PdfAction(url);

            Point2D p1 = ctx.transform(ox / 20.0f, (oy + hgt) / 20.0f);
            Point2D p2 = ctx.transform((ox + wid) / 20.0f, oy / 20.0f);
            cb.setAction(action, (float) p1.getX(), (float) p1.getY(), (float) p2.getX(), (float) p2.getY());
        }
    }

    /**
     * Gives this class's logger to callers of the protected accessor.
     */
    protected ElxLoggerJ getLog() {
        return ImageRenderer.m_Log;
    }

// +--------------------------------------------------------------------------+
// |                                Fields                                    |
// +--------------------------------------------------------------------------+
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ImageRenderer.class);

}
