/*
 * Draws logical pages as vector content into the PDF writer for PDFGenerator. Each call records
 * the page number, so entries line up with physical PDF pages for TOC lookups. When the target is
 * a PdfGraphics2D, the page renders through a PDFRenderContext bound to the writer and font
 * mapper. Other graphics fall back to the superclass. Images are cached per renderer: iText images
 * by URL, and templates by AWT image.
 */
package com.alvator.report2.physical.pdf;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.arch.util.URLLoader;
import com.alvator.report2.engine.PDFPipeline;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.physical.PhysicalRenderer;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFPhysicalRenderer extends PhysicalRenderer {

	public PDFPhysicalRenderer(PDFGenerator generator, PdfWriter writer, FontMapper fontMapper) {
		super(PDFPipeline.FACTORY);
		m_Generator = generator;
		m_Writer = writer;
		m_FontMapper = fontMapper;
	}

	public MimeType getMimeType() {
		return MimeTypes.PDF();
	}
	
	public PDFGenerator getGenerator() {
		return m_Generator;
	}

	/**
	 * Returns the 0-based position of the first physical page showing this page number, or -1 if
	 * it was never rendered.
	 */
	public int lookupPageIndex(int pageNumber) {
		return m_PageList.indexOf(pageNumber);
	}
	
	@Override
	public void renderPage(Page page, int physicalPageIndex, Graphics g) {		
		// Recorded before the graphics check, so every physical page adds an entry and the indexes
		// match the generator's page order.
		m_PageList.add(page.getPageNumber());
		
		if (g instanceof PdfGraphics2D) {
			// Let the page re-render itself on the PDF graphics.
			PDFRenderContext rc = new PDFRenderContext(this, g, m_Writer,
					physicalPageIndex + 1, page, m_Cache);
			rc.setFontMapper(m_FontMapper);
			try {
				renderPage(rc, page);
			} finally {
				rc.dispose();
			}
		} else {
			super.renderPage(page, physicalPageIndex, g);
		}
	}
	
	public void setImage(Image image, PdfTemplate ref) {
		m_Images.put(image, ref);
	}
	
	public PdfTemplate getImage(Image image) {
		return m_Images.get(image);
	}
	
	/**
	 * Loads each URL once and reuses the result. A failed load is logged, returns null and is not
	 * cached, so a later call tries again.
	 */
	public com.lowagie.text.Image getITextImage(String url) {
		com.lowagie.text.Image itextImage = m_ITextImages.get(url);
		if (itextImage == null) {
			try {
				itextImage = com.lowagie.text.Image.getInstance(URLLoader.load(url));
				m_ITextImages.put(url, itextImage);
			} catch (Exception e) {
				m_Log.error("Can't load URL "+url+" : "+e);
			}
		}
		return itextImage;
	}

	private PDFGenerator m_Generator;
	private PdfWriter m_Writer;
	private FontMapper m_FontMapper;
	private List<Integer> m_PageList = new ArrayList<Integer>();
	private Map<Image, PdfTemplate> m_Images = new HashMap<Image, PdfTemplate>();
	private Map<String, com.lowagie.text.Image> m_ITextImages = new HashMap<String, com.lowagie.text.Image>();
}
