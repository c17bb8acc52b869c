/*
 * Supplies PDF-specific drawing services to the renderers of one page, on top of the
 * Graphics-based context: the PdfWriter content, font mapping, page setup and the generator's
 * page-count template. Page setup values are in twips and are divided by 20 wherever they meet PDF
 * points. Both image paths convert the top-down Java2D space of the page Graphics into bottom-up
 * PDF space, one through getNormalizedMatrix and one by explicit arithmetic. updateFontSelector
 * needs a mapper from setFontMapper, and the TTC lookup stays empty until a PDFReportFontMapper is
 * set.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.physical.GraphicalRenderContext;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.FontSelector;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PDFRenderContext extends GraphicalRenderContext
{
    PDFRenderContext(PDFPhysicalRenderer renderer, Graphics graphics, PdfWriter writer,
        int pageNumber, Page page, Map<String, Object> variableMap)
    {
        super(renderer, graphics, pageNumber, page, variableMap);
        m_Generator = renderer.getGenerator();
        m_Writer = writer;
               
        // When page counts come from a template, the "##" entry is dropped from this page's
        // substitution map so it is not replaced during rendering.
        if (m_Generator.useTemplatePageCount())
            m_VariableSubstitution.getMap().remove("##");
    }
    
    public boolean isPostscriptNameTTCFont(String psName){
    	return m_TTCFontSet.contains(psName);
    }
    
    public boolean useTemplatePageCount()
    {
        return m_Generator.useTemplatePageCount();
    }

    
    public PdfWriter getWriter()
    {
        return m_Writer;
    }
    
    public boolean isUseFontSelector(){
    	return PDFGenerator.m_IsSelector;
    }
    
    /**
     * Adds one iText font per selector name, in list order, each keeping the given font's float
     * size and colour; the AWT lookup uses the style and the size truncated to an int, and names
     * the mapper cannot resolve are skipped.
     */
    public void updateFontSelector(FontSelector fs, Font font){
    	float size = font.getSize();
 	   	for (String name : PDFGenerator.m_SelectorFontNames) {
 		   java.awt.Font awtFont = new java.awt.Font(name, font.getStyle(), (int)size); 	
 		   BaseFont bf = getFontMapper().awtToPdf(awtFont);
 		   if (bf == null) 
 			   continue;
 		   Font newFont = new Font(bf, size);
 		   newFont.setColor(font.getColor());
 		   fs.addFont(newFont);
 	   }
	}
    
    /**
     * Only a PDFReportFontMapper replaces the TTC name set; any other mapper leaves the previous
     * set in place.
     */
    public void setFontMapper(FontMapper m){
    	if(m instanceof PDFReportFontMapper)
    		m_TTCFontSet = ((PDFReportFontMapper)m).getTTCList();
    	m_FontMapper = m;
    }
    
    public FontMapper getFontMapper()
    {
        return m_FontMapper;
    }
    
    public PdfContentByte getDirectContent()
    {
        return m_Writer.getDirectContent();
    }
    
    public int getPageHeight()
    {
        return m_Page.getPageSetup().getHeight();
    }
    
    public int getLeftMargin()
    {
        return m_Page.getPageSetup().getLeft();
    }
    
    public int getRightMargin()
    {
        return m_Page.getPageSetup().getRight();
    }
    
    public int getTopMargin()
    {
        return m_Page.getPageSetup().getTop();
    }
    
    public int getBottomMargin()
    {
        return m_Page.getPageSetup().getBottom();
    }
    
    public Image getITextImage(String path)
    {
        return ((PDFPhysicalRenderer)m_Renderer).getITextImage(path);
    }
    
    /**
     * Draws the source rectangle (sx, sy, sw, sh) of an AWT image into the dw by dh area at (dx1,
     * dy1), reusing one PdfTemplate per image through the renderer's cache.
     */
    public void drawImage(java.awt.Image image, int dx1, int dy1, int dw, int dh,
        int sx, int sy, int sw, int sh)
    {
        PdfContentByte content = m_Writer.getDirectContent();
        PDFPhysicalRenderer renderer = (PDFPhysicalRenderer)m_Renderer;
        PdfTemplate template = renderer.getImage(image);
        
        try
        {
            if (template == null)
            {
                int imageWidth = image.getWidth(null);
                int imageHeight = image.getHeight(null);
                // The template is sized in image pixels, and the matrix (w, 0, 0, -h, 0, h) flips
                // the image so it reads upright under the flipped page matrix.
                template = content.createTemplate(imageWidth, imageHeight);
                template.addImage(Image.getInstance(image, null), imageWidth, 0,
                    0, -imageHeight, 0, imageHeight);
                renderer.setImage(image, template);
            }
            
            int pageHeight = m_Page.getPageSetup().getHeight() / 20;
            double[] fm = new double[6];
            AffineTransform m = getNormalizedMatrix(pageHeight);
            // The source offset (sx, sy) is subtracted in source units, after scaling by dw/sw
            // and dh/sh, and the template is clipped to the source rectangle. A zero sw or sh
            // gives an infinite scale.
            m.concatenate(AffineTransform.getTranslateInstance(dx1, dy1));
            m.concatenate(AffineTransform.getScaleInstance((float) dw / sw, (float) dh / sh));
            m.concatenate(AffineTransform.getTranslateInstance(-sx, -sy));
            m.getMatrix(fm);
            // The save/restore pair keeps this matrix and clip out of later drawing; newPath ends
            // the clip path without painting the rectangle.
            content.saveState();
            content.concatCTM((float) fm[0], (float) fm[1], (float) fm[2],
                (float) fm[3], (float) fm[4], (float) fm[5]);
            content.rectangle(sx, sy, sw, sh);
            content.clip();
            content.newPath();
            content.addTemplate(template, 0, 0);
            content.restoreState();
        }
        catch (Exception ex)
        {
            // Any failure falls back to the page Graphics, which expects corner coordinates rather
            // than sizes.
            m_Log.error("PDF Shared image rendering failed, reverting to " +
                "original rendering");
            m_Graphics.drawImage(image, dx1, dy1, dx1 + dw, dy1 + dh, sx, sy,
                sx + sw, sy + sh, null);
        }
    }
    

    /**
     * dr and sr are in twips: the Graphics translation is scaled up to twips, y is flipped against
     * the page height, and the result is divided by 20 into points; sr contributes only its
     * minimum corner as an offset.
     */
    public void drawImage(Image image, Rectangle2D dr, Rectangle2D sr)
    {
        PdfContentByte content = m_Writer.getDirectContent();
        
        try
        {
            AffineTransform tx = ((PdfGraphics2D)m_Graphics).getTransform();
            double tx1 = tx.getTranslateX() * 20;
            double ty1 = tx.getTranslateY() * 20;
            float pageHeight = m_Page.getPageSetup().getHeight();
            float x = (float)(dr.getMinX() - sr.getMinX() + tx1);
            // Example: page height 15840, dr at y 1000 with height 2000, sr at y 0, no
            // translation: y = 15840 - 3000 - 19 = 12821, placed at 641.05 points.
            float y = (float)(pageHeight - (dr.getMinY() - sr.getMinY() + dr.getHeight()) - ty1) - 19.0f;
            content.addImage(image, (float) dr.getWidth() / 20, 0, 0,
                (float) dr.getHeight() / 20, x / 20, y / 20);
        }

        catch (Exception ex)
        {
            m_Log.error("PDF Shared image rendering failed");
        }
    }
    
    /**
     * Uses only the translation of the normalized matrix, giving (dx + tx, pageHeight - ty - dy)
     * with tx, ty the Graphics translation; Graphics scale and shear are not applied.
     */
    public Point2D transform(float dx, float dy)
    {
        AffineTransform tx = getNormalizedMatrix(m_Page.getPageSetup().getHeight() / 20);
        dx += tx.getTranslateX();
        dy = (float) (tx.getTranslateY() - dy);
        return new Point2D.Float(dx, dy);
    }
    
    public boolean hasPageCountTemplate()
    {
        return m_Generator.hasPageCountTemplate();
    }
    
    public void completePageCountTemplate(int pageCount)
    {
        m_Generator.completePageCountTemplate(pageCount);
    }
    
    public void definePageCountTemplate(BaseFont baseFont, float size)
    {
        m_Generator.definePageCountTemplate(baseFont, size);
    }
    
    public PdfTemplate getPageCountTemplate()
    {
        return m_Generator.getPageCountTemplate();
    }
    
    /**
     * Builds the matrix taking (x, y) to (x, y0 - y), turning downward y into PDF's upward y, then
     * concatenates the Graphics transform so it applies first.
     */
    private AffineTransform getNormalizedMatrix(int y)
    {
        double[] fm = new double[6];
        AffineTransform m = AffineTransform.getTranslateInstance(0, 0);
        m.getMatrix(fm);
        fm[3] = -1;
        fm[5] = y;
        m = new AffineTransform(fm);
        m.concatenate(((PdfGraphics2D)m_Graphics).getTransform());
        return m;
    }

    /**
     * Holds the mapper's own TTC set, not a copy.
     */
    private Set<String> m_TTCFontSet = new HashSet<String>();
    private PdfWriter m_Writer;
    private FontMapper m_FontMapper;
    private PDFGenerator m_Generator;
    
        
    private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PDFRenderContext.class);
}
