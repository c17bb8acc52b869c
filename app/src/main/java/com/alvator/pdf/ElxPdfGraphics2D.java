/*
 * Extends iText's printer graphics so fill and stroke opacity are set through PdfGState objects,
 * cached per alpha in inherited arrays. A state is written to the content only when alpha differs
 * from the current value.
 */
package com.alvator.pdf;

import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPrinterGraphics2D;

/**
 * ElxPdfGraphics2D. Sets fill and stroke opacity through cached
 * PdfGState objects, one per alpha value.
 */
public class ElxPdfGraphics2D extends PdfPrinterGraphics2D {
	
	public ElxPdfGraphics2D(PdfContentByte cb, float width, float height, FontMapper fontMapper, boolean onlyShapes) {
		super(cb, width, height, fontMapper, onlyShapes, false, 0f, null);
	}
	
    /**
     * alpha indexes the inherited cache, so it must lie within that array's bounds. Opacity is
     * alpha/255, e.g. 128 gives about 0.502. Passing the current alpha again writes nothing.
     */
    public void setFillGState(int alpha) {
        if (alpha != currentFillGState) {
            currentFillGState = alpha;
            PdfGState gs = fillGState[alpha];
            if (gs == null) {
                gs = new PdfGState();
                gs.setFillOpacity(alpha/255F);
                fillGState[alpha] = gs;
            }
    
            getContent().setGState(gs);
        }
    }

    /**
     * Works like the fill version but keeps its own cache and current value, so fill and stroke
     * opacity change independently.
     */
    public void setStrokeGState(int alpha) {
        if (alpha != currentStrokeGState) {
            currentStrokeGState = alpha;
            PdfGState gs = strokeGState[alpha];
            if (gs == null) {
                gs = new PdfGState();
                gs.setStrokeOpacity(alpha/255F);
                strokeGState[alpha] = gs;
            }

            getContent().setGState(gs);
        }
    }
    
    
}
