/*
 * Renders a Glint element into a PDF by reading its stored bytes through GlintInput into a
 * PDFGlint. The PDFGlint is built from the context's writer, font mapper and Graphics2D, and
 * reading starts at the element's left and top. The direct content's graphics state is saved
 * before reading and restored after it. A failing read is caught and logged, so the restore still
 * runs and the two calls stay paired.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.GlintInput;
import com.alvator.pdf.PDFGlint;
import com.alvator.report2.logical.model.Glint;
import com.alvator.report2.logical.model.LogicalElement;
import com.alvator.report2.physical.PhysicalRenderContext;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class GlintRenderer extends BasicPhysicalRenderer {

    public void render(PhysicalRenderContext ctx, LogicalElement led) {
        Glint glint = (Glint) led;
        PDFRenderContext pdfCtx = (PDFRenderContext) ctx;
                
        PdfContentByte cb = pdfCtx.getDirectContent();
        
        cb.saveState();
        
        try {
            Object iTextFont = null;
            PDFGlint pdfGlint = new PDFGlint(pdfCtx.getWriter(), pdfCtx.getFontMapper(), (Graphics2D) pdfCtx.getGraphics());
            InputStream is = new ByteArrayInputStream(glint.getByteArray().getBytes());            
            GlintInput.read(is, true, pdfGlint, glint.getLeft(), glint.getTop());
            
        } catch (Exception ex) {
            m_Log.error(ex.toString());
            ex.printStackTrace();
        }
    
        // Runs after the catch block, so a thrown Exception still leaves the state stack balanced;
        // only non-Exception throwables skip it.
        cb.restoreState();
    }
    
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(GlintRenderer.class);
}
