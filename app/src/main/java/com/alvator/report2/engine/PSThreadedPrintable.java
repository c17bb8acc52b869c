package com.alvator.report2.engine;

import com.alvator.arch.Credentials;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.security.Authentication;
import com.alvator.glint.g2d.GlintGraphics2D;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.raw.model.PageSetup;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * Support class for Pageable/Printable interfaces. The class extends the Thread
 * class to feed the incoming pages into the rendering process. The m_CurrentPage
 * variable is only accessed from the printing thread. The exception raised by
 * the printing thread is stored in a volatile field so that the producer thread
 * can see it.
 * <b>
 * Notes: <ul>
 * 	Should the stream print service be constructed within this class rather than
 * 	being passed?
 * </ul>
 **/
public final class PSThreadedPrintable extends Thread implements Pageable, Printable {

	/**
	 * Create a Printable thread from the specified PageSource
	 **/
	public PSThreadedPrintable(
		PageSource		ps_,
		PrintService	printer_,
		HashPrintRequestAttributeSet attSet_
	) {
		this(ps_, printer_, attSet_, true);
	}

	/**
	 * Create a Printable thread from the specified PageSource
	 **/
	public PSThreadedPrintable(
		PageSource		ps_,
		PrintService	printer_,
		HashPrintRequestAttributeSet attSet_,
		boolean			fonts_
	) {

		// Naming the thread makes it recognisable in thread dumps; start is called at the end of
		// the constructor, once every field it reads has been set.
		super("ThreadedPrintable");

		//store the printer and the attribute set
		m_PrintService = printer_;
		m_AttributeSet = attSet_;

		//create a renderer for rendering to postscript
		m_Renderer = new EyeRenderer(fonts_);
		m_Renderer.startReport(ps_);

		//create a queue to store the pages, then start the thread
		//the blocking queue will stall the pageprocessor thread
		//when the queue is full
		m_Pages = new ArrayBlockingQueue<HPage>(QUEUE_SIZE);
		// The credentials are captured in the creating thread, because the print thread runs with
		// them and not with its own.
		m_Credentials = Authentication.credentials();

		// The print job starts at once and blocks in getPage until the producer puts pages into
		// the queue.
		start();
	}

	/**
	 * Runs the print job with the creator's credentials; the print
	 * service waits for pages to arrive.
	 * @invoked by internal
	 **/
	public void run() {

		m_Log.debug("run");
		// The print call is wrapped so that rendering in this thread runs under the captured
		// credentials.
		Authentication.withCredentials(m_Credentials, new Runnable() {
			public void run() {
		//create a print job (may time out)
		try {
			//print the service
			m_PrintService.createPrintJob()
				.print(
					new SimpleDoc(
						PSThreadedPrintable.this,	//supply this printable
						DocFlavor.SERVICE_FORMATTED.PAGEABLE,
						null	//no document attributes
					),
					m_AttributeSet	//supply the print attributes
				);
		} catch (PrintException e) {
			m_Log.error("Error while printing: " + e, e);
			// This locks the anonymous Runnable, not the printable; visibility comes from the
			// field being volatile.
			synchronized (this) {
				m_Exception = e;
			}
		}
			}
		});
	}


	/**
	 * Returns an exception if one has been raised by the printing thread.
	 * @invoked by application
	 **/
	public Exception getException() {
		return m_Exception;
	}


	/**
	 * Adds a new page to the list of pages.
	 * @invoked by producer thread
	 **/
	public void addPage(Page page_) throws Exception {
		//if an error has occurred in the print thread, throw this here
		if (m_Exception != null) {
			// The failure is kept, so every later call throws it again and adds no more
			// pages.
			Exception e = m_Exception;
			throw e;
		}

		//get the numbers of horizontal pages in this page, and
		//add to the Hpage array a pageno/hpageno/page triple for
		//each horizontal page
		int hMax = page_.getPageSetup().getHorizontalPageCount();
		m_Log.debug("addPage(" + m_PageCount + ")");
		for (int hpos=0; hpos<hMax; ++hpos) {
			// put blocks while the queue holds QUEUE_SIZE entries, which keeps the producer no
			// more than 100 slices ahead of the printer.
			m_Pages.put(new HPage(m_PageCount + hpos, hpos, page_));
		}

		//increment the page count
		m_PageCount += hMax;

	}


	/**
	 * When run is finished, allow the thread to finish.
	 * @invoked by producer thread
	 **/
	public void endReport() throws InterruptedException {
		m_Log.debug("endReport");
		//simply add a null to the page queue
		m_Pages.put(new HPage(m_PageCount, 0, null));
	}


	/**
	 * Returns the number of physical pages in the report
	 * @invoked by print service
	 **/
	public int getNumberOfPages() {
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
		HPage hpage = getPage(pageIndex_, false);

		//if null, either the format is unknown or the page is undefined
		if (hpage == null) {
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
			int pageHeight = pageSetup.getHeight() / 20;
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
		HPage hpage = getPage(pageIndex_, true);

		//if null, either the format is unknown or the page is undefined
		if (hpage == null) {
			m_Log.debug("no such page");
			return NO_SUCH_PAGE;
		}

		//render the  logical page to postscript using the eye (render to graphics2d)
		try {
			// The number logged is the physical page index.
			m_Log.debug("rendering " + hpage.pageNo);
			m_Renderer.disposeCache();
			GlintGraphics2D g2d = new GlintGraphics2D((Graphics2D) graphics_);
			m_Renderer.renderPage(hpage.page, hpage.hpos, g2d);
			g2d.flush();
		} catch (Exception e) {
			m_Log.error("Error while rendering page: " + e, e);
			m_Exception = e;
			return NO_SUCH_PAGE;
		}

		return PAGE_EXISTS;
	}


	/**
	 * Returns the HPage for the requested index. If the current page does not
	 * match, the next page is taken from the queue, blocking until a new page
	 * arrives. Returns null at the end of the document or after an error.
	 **/
	private HPage getPage(int pageIndex_, boolean wait_) {

		m_Log.debug("getPage(" + pageIndex_ + "," + wait_ + ")");
		//no pages after an error
		if (m_Exception != null) {
			// After any failure, every request is answered as if the document had ended, so the
			// print service stops.
			return null;
		}

		//deal with the condition where the requested page is in the
		//list which has not yet gone by
		if (m_CurrentPage != null) {
			// Once the end marker has been taken, it stays current, so every later request also
			// returns null.
			if (m_CurrentPage.page == null) {
				return null;
			}

			//return the current page if it matches the requested page
			if (m_CurrentPage.pageNo == pageIndex_) {
				// getPageFormat and print ask for the same index one after the other; returning
				// the cached entry here keeps the second call from taking a fresh page.
				return m_CurrentPage;
			}
		}

		//perform a read from the queue
		try {
			// take blocks until the producer adds a page or the end marker.
			m_CurrentPage = m_Pages.take();
			m_Log.debug("take returns page " + m_CurrentPage.pageNo);
		} catch (InterruptedException e) {
			//store the exception, return null
			m_Exception = e;
			// An interruption is stored like a print failure, so the next addPage rethrows it in
			// the producer.
			return null;
		}

		//deal with a null
		if (m_CurrentPage.page == null) {
			//this is the end of the document
			return null;
		} else {
			//the return address should equal the requested address
			assert (m_CurrentPage.pageNo == pageIndex_);
		}

		return m_CurrentPage;
	}

	/** Logger */ private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(PSThreadedPrintable.class);

	/** the postscript renderer */
	private EyeRenderer m_Renderer;
	/** number of pages loaded */
	private int m_PageCount;
	/** the target print service */
	private PrintService m_PrintService;
	/** print attribute set */
	private HashPrintRequestAttributeSet m_AttributeSet;
	/** pages pending output for printing */
	private BlockingQueue<HPage> m_Pages;
	/** stored exception if an error occurred (should be checked after join) */
	private volatile Exception m_Exception;
	/** the current page being rendered */
	private HPage m_CurrentPage;
	/** the maximum size of the queue - more pages than this and the producer stalls */
	private static final int QUEUE_SIZE = 100;

	/**
	 * These are captured in the constructor and used only in run.
	 */
	private final Credentials m_Credentials;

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
