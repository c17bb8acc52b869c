package com.alvator.report2.engine;

import com.alvator.glint.g2d.GlintGraphics2D;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.raw.model.PageSetup;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;

/**
 * The SVGPageListener renders a report to a zip of SVG files.
 * Each page will be rendered to a separate svg file.
 */
public class SVGPageListener implements PageListener {
	// Build a PageListener able to feed output to the given result object
	public SVGPageListener(Result result) {
		m_Result = result;
	}
	// Prepare for the rendering of an report
	@Override
	public void startReport(PageSource source) throws RenderException {
		try {
			// All pages and the navigator files go into one zip on the result stream.
			m_Zip = new ZipOutputStream(m_Result.getOutputStream());
			m_Renderer = new EyeRenderer(true);
			m_Renderer.disableTotalId();
			m_Renderer.startReport(source);
		} catch (IOException ex) {
			throw new RenderException("Error opening stream: " + ex, ex);
		}
	}
	// Starting a new pages sequence
	@Override
	public void startPageSequence(PageSequence pageSequence) throws RenderException {
	}
	// Sending one page to be rendered 
	@Override
	public void addPage(Page logicalPage) throws RenderException {
		try {
			PageSetup pageSetup = logicalPage.getPageSetup();
			int horizontalPageCount = pageSetup.getHorizontalPageCount();
			// A wide logical page spans several physical pages, each written as its own SVG entry.
			for (int i = 0; i < horizontalPageCount; i++) {
				// Numbering carries across logical pages and sequences, so entry names stay
				// unique.
				m_PageNo++;
				final ZipEntry svgEntry = new ZipEntry("page" + m_PageNo + ".svg");
				m_Zip.putNextEntry(svgEntry);
				Document domFactory = GenericDOMImplementation.getDOMImplementation().createDocument(null, "svg", null);
				SVGGraphics2D svgGraphics2D = new SVGGraphics2D(domFactory);
				GlintGraphics2D glintGraphics2D = new GlintGraphics2D(svgGraphics2D);
				m_Renderer.renderPage(logicalPage, i, glintGraphics2D);
				// Page sizes are in twips; dividing by 20 gives points, e.g. 11906 twips wide
				// becomes 595.
				svgGraphics2D.setSVGCanvasSize(new Dimension(pageSetup.getWidth() / 20, pageSetup.getHeight() / 20));
				// The writer is flushed but not closed, since closing it would close the zip
				// stream.
				OutputStreamWriter svg = new OutputStreamWriter(m_Zip, "UTF-8");
				svgGraphics2D.stream(svg, false);
				svg.flush();
				// Cached drawing state is released after each page to keep memory bounded.
				m_Renderer.disposeCache();
				m_Zip.closeEntry();
			}
		} catch (IOException ex) {
			throw new RenderException("Error writing page: " + ex, ex);
		}
	}
	// Ending the pages sequence
	@Override
	public void endPageSequence(PageSequence pageSequence) throws RenderException {
	}
	// Finishing up an report
	@Override
	public void endReport(PageSource source) throws RenderException {
		try {
			SVGNavigator navigator = new SVGNavigator();
			// The navigator needs the final page count, so it is written after all pages.
			try {
				navigator.render(m_Zip, m_PageNo, null);
				m_Zip.flush();
			} finally {
				m_Zip.close();
			}
		} catch (IOException ex) {
			throw new RenderException("Error closing stream: " + ex, ex);
		}
		m_Result = null;
		m_Zip = null;
		m_Renderer = null;
	}

	// Current target result
	private Result m_Result;
	// Stream to which to send output
	private ZipOutputStream m_Zip;
	// Drawing renderer
	private EyeRenderer m_Renderer;
	// Current page
	private int m_PageNo;
}
