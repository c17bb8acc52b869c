package com.alvator.report2.engine;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.g2d.GlintGraphics2D;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.raw.model.PageSetup;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * Support class for Pageable/Printable interfaces. Pages are passed to this
 * class via addPage and are buffered into the m_Pages list, but are not rendered
 * to Postscript. When the end of the report is signalled, rendering is carried
 * out in the calling thread.
 * <b>
 * Notes: <ul>
 * 	Should the stream print service be constructed within this class rather than
 * 	being passed?
 * </ul>
 **/
public final class PSNonThreadedPrintable implements Pageable, Printable {

	/**
	 * Create a Printable from the specified PageSource
	 **/
	public PSNonThreadedPrintable(
		PageSource		ps_,
		PrintService	printer_,
		HashPrintRequestAttributeSet attSet_
	) {
		// Fonts default to true; the four-argument form lets a caller turn them off, as the
		// PostScript listener does.
		this(ps_, printer_, attSet_, true);
	}

	/**
	 * Create a Printable from the specified PageSource
	 **/
	public PSNonThreadedPrintable(
		PageSource		ps_,
		PrintService	printer_,
		HashPrintRequestAttributeSet attSet_,
		boolean			fonts_
	) {

		//store the printer and the attribute set
		m_PrintService = printer_;
		m_AttributeSet = attSet_;

		//create a renderer for rendering to postscript
		m_Renderer = new EyeRenderer(fonts_);
		// The renderer is told the report has started here, before any page is added, so every
		// later renderPage call sees the same PageSource.
		m_Renderer.startReport(ps_);

		//create a list to store the pages; printing starts
		//only when endReport is invoked.
		m_Pages = new ArrayList<HPage>();
	}

	/**
	 * Creates a print job and prints the buffered pages through it
	 * @invoked by endReport
	 **/
	public void run() {
		m_Log.debug("run");

		//create a print job and print this pageable
		try {
			// print blocks until the service has asked for every page, so this call only returns
			// after rendering is done; it runs in whatever thread calls endReport.
			m_PrintService.createPrintJob().print(
				new SimpleDoc(
					this,
					DocFlavor.SERVICE_FORMATTED.PAGEABLE,
					null
				),
				m_AttributeSet
			);
		} catch (PrintException e) {
			m_Log.error("Error while printing: " + e, e);
			// The failure is kept rather than rethrown, so endReport returns normally and the
			// caller must check getException afterwards.
			synchronized (this) {
				m_Exception = e;
			}
		}
	}


	/**
	 * Returns an exception if one has been raised while printing.
	 * @invoked by application
	 **/
	public Exception getException() {
		// This read is not synchronized and the field is not volatile; it shows the stored failure
		// reliably only to the thread that ran the print.
		return m_Exception;
	}


	/**
	 * Adds a new page to the list of pages.
	 * @invoked by producer thread
	 **/
	public void addPage(Page page_) {
		//get the numbers of horizontal pages in this page, and
		//add to the Hpage array a pageno/hpageno/page triple for
		//each horizontal page
		int hMax = page_.getPageSetup().getHorizontalPageCount();
		m_Log.debug("addPage(" + m_PageCount + ")");
		for (int hpos=0; hpos<hMax; ++hpos) {
			// One HPage is stored per horizontal slice, so a page with a horizontal count of 3
			// takes three consecutive print indexes, all sharing one page number. A count of 0
			// adds no entries but still advances the page number.
			m_Pages.add(new HPage(m_PageCount, hpos, page_));
		}

		//increment the page count
		m_PageCount++;

	}


	/**
	 * Signals the end of the report and prints all buffered pages.
	 * @invoked by producer thread
	 **/
	public void endReport() throws InterruptedException {
		m_Log.debug("endReport");
		//print the buffered pages in the calling thread
		run();
	}


	/**
	 * Returns the number of physical pages in the report
	 * @invoked by print service
	 **/
	public int getNumberOfPages() {
		// The count is left unknown, so the print service keeps calling print with rising indexes
		// until it gets NO_SUCH_PAGE.
		return Pageable.UNKNOWN_NUMBER_OF_PAGES;
	}


	/**
	 * Returns the Printable object associated with the given
	 * integer (in most cases, this returns "this"
	 * @invoked by print service
	 **/
	public Printable getPrintable(int pageIndex_) {
		return this;
	}




	/**
	 * Given a page index, returns a PageFormat determining the
	 * page orientation and size.
	 * @invoked by print service
	 **/
	public PageFormat getPageFormat(int pageIndex_) {
		m_Log.debug("getPageFormat(" + pageIndex_ + ")");

		//get the page
		HPage hpage = getPage(pageIndex_);

		//if null, either the format is unknown or the page is undefined
		if (hpage == null) {
			// An index past the buffered pages gets a default format; print then answers
			// NO_SUCH_PAGE for the same index.
			return new PageFormat();
		}

		//get the page setup
		PageSetup pageSetup = hpage.page.getPageSetup();

		//create a paper object and page format object
		Paper paper = new Paper();
		PageFormat pf = new PageFormat();

		//set the paper size, printable area, and orientation

		//if we are in landscape mode, swap the width and height
		if ("Landscape".equals(pageSetup.getOrientation())) {
			//get the page width and height and convert to points
			int pageWidth = pageSetup.getWidth() / 20;
			// Integer division by 20 turns the stored size into whole points, dropping any
			// remainder; for example, 11905 becomes 595.
			int pageHeight = pageSetup.getHeight() / 20;
			// For landscape, the paper is given with its sides swapped and the orientation is set
			// to LANDSCAPE.
			paper.setSize(pageHeight, pageWidth);

			//printable area is the full page in log. printer
			paper.setImageableArea(0, 0, pageHeight, pageWidth);
			//orientation is landscape
			pf.setOrientation(PageFormat.LANDSCAPE);
		}

		//for portrait, the width and height remain the same
		else {
			//get the page width and height and convert to points
			int pageWidth = pageSetup.getWidth() / 20;
			int pageHeight = pageSetup.getHeight() / 20;

			//set these as the physical paper size
			paper.setSize(pageWidth, pageHeight);

			//printable area is the full page in log. printer
			paper.setImageableArea(0, 0, pageWidth, pageHeight);
			//orientation is portrait
			pf.setOrientation(PageFormat.PORTRAIT);
		}

		//perform the setup and return
		pf.setPaper(paper);

		return pf;
	}


	/**
	 * Requests that the user write the specified logical page to the
	 * given Graphics object
	 * @invoked by print service
	 **/
	public int print(Graphics graphics_,
		PageFormat pageFormat_, int pageIndex_) {
		m_Log.debug("print(" + pageIndex_ + ")");

		//get the page
		HPage hpage = getPage(pageIndex_);

		//if null, either the format is unknown or the page is undefined
		if (hpage == null) {
			m_Log.debug("no such page");
			return NO_SUCH_PAGE;
		}

		//render the  logical page to postscript using the eye (render to graphics2d)
		try {
			// The renderer cache is cleared before each page, so no state from the previous page
			// carries over into this one.
			m_Renderer.disposeCache();
			GlintGraphics2D g2d = new GlintGraphics2D((Graphics2D) graphics_);
			m_Renderer.renderPage(hpage.page, hpage.hpos, g2d);
			g2d.flush();
		} catch (Exception e) {
			// A rendering failure is kept like a print failure and ends the document here.
			m_Log.error("Error while rendering page: " + e, e);
			m_Exception = e;
			return NO_SUCH_PAGE;
		}

		return PAGE_EXISTS;
	}


	/**
	 * Does nothing; printing has already completed in endReport
	 * @invoked by application
	 **/
	public void join() {
	}


	/**
	 * returns one of the logical pages
	 **/
	private HPage getPage(int pageIndex_) {
		// Only the upper bound is checked; a negative index would make the list throw.
		if (pageIndex_ >= m_Pages.size()) {
			return null;
		} else {
			return m_Pages.get(pageIndex_);
		}
	}

	/** Logger */ private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PSNonThreadedPrintable.class);

	/** the postscript renderer */
	private EyeRenderer m_Renderer;
	/** number of pages loaded */
	private int m_PageCount;
	/** the target print service */
	private PrintService m_PrintService;
	/** print attribute set */
	private HashPrintRequestAttributeSet m_AttributeSet;
	/** pages pending output for printing */
	private List<HPage> m_Pages;
	/** stored exception if an error occurred (should be checked after join) */
	private Exception m_Exception;


	/** represents a single rendered page */
	private static class HPage {
		public final int pageNo;
		public final int hpos;
		public final Page page;


		public HPage(
			int pageNo_,
			int hpos_,
			Page page_
		) {
			pageNo = pageNo_;
			hpos = hpos_;
			page = page_;
		}
	}
}
