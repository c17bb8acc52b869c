/*
 * Prints a report on a background thread while pages are still being produced. The constructor
 * starts a javax.print job that calls back into this object as a Pageable and Printable. The
 * producer feeds pages through addPage and finishes with endReport. The print thread blocks in
 * getPage until the requested index exists, the report has ended or an error has been recorded.
 * Both threads share the page list, the end flag and the stored exception under this object's
 * monitor.
 */
package com.alvator.report2.engine;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.glint.g2d.GlintGraphics2D;
import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

public final class ThreadedPrintable extends Thread implements Pageable, Printable
{
    public ThreadedPrintable(PageSource source, PrintService printService,
            HashPrintRequestAttributeSet attributeSet, Dimension physicalPageSize)
    {
        super("ThreadedPrintable");
        m_PrintService = printService;
        m_AttributeSet = attributeSet;
        m_Renderer = new EyeRenderer(true);
        m_Renderer.startReport(source);
        m_Pages = new ArrayList<HPage>();
        m_PhysicalPageSize = physicalPageSize;

        // Starting here means the print job runs from construction on. Its first getPageFormat or
        // print call waits until addPage supplies page 0.
        start();
    }

    public void run()
    {
        m_Log.debug("run");

        try {
            DocPrintJob pj = m_PrintService.createPrintJob();
            SimpleDoc doc = new SimpleDoc(this, DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
            // pj.print calls getPageFormat and print on this thread. A failure is stored so that
            // the producer's next addPage throws it.
            pj.print(doc, m_AttributeSet);
        } catch (PrintException e) {
            m_Log.error("Error while printing: " + e, e);
            synchronized (this) {
                m_Exception = e;
            }
        }
    }

    public synchronized Exception getException()
    {
        return m_Exception;
    }

    public synchronized void addPage(Page page) throws Exception
    {
        // Rethrows a failure from the print thread, so the producer stops feeding pages once
        // printing has failed.
        if (m_Exception != null) {
            throw m_Exception;
        }

        m_Log.debug("addPage");

        int horizontalPages = page.getPageSetup().getHorizontalPageCount();

        // A logical page spread over three horizontal sheets adds three entries with pos 0, 1 and
        // 2. Each of them is printed as its own physical page.
        for (int i = 0; i < horizontalPages; i++) {
            m_Pages.add(new HPage(i, page));
        }

        // Wakes the print thread if it is waiting in getPage for an index that may now exist.
        notify();
    }

    public synchronized void endReport()
    {
        m_Log.debug("endReport");

        // With the end flag set, getPage stops waiting and returns null for indices past the list.
        // print then answers NO_SUCH_PAGE, which ends the job.
        m_EndReport = true;
        notify();
    }

    public int getNumberOfPages()
    {
        // The job keeps asking until print returns NO_SUCH_PAGE.
        return Pageable.UNKNOWN_NUMBER_OF_PAGES;
    }

    public Printable getPrintable(int pageIndex)
    {
        return this;
    }

    public PageFormat getPageFormat(int pageIndex)
    {
        m_Log.debug("getPageFormat(" + pageIndex + ")");

        // Passes false so that asking for a format never clears an earlier entry. Only print
        // releases pages.
        HPage hpage = getPage(pageIndex, false);

        if (hpage == null) {
            // Past the last page a default format is returned. The print call for that index
            // answers NO_SUCH_PAGE.
            return new PageFormat();
        }

        if (m_PhysicalPageSize == null) {
            return PrinterUtil.getPageFormat(hpage.page);
        } else {
            return PrinterUtil.getScaledPageFormat(hpage.page, m_PhysicalPageSize);
        }
    }

    public int print(Graphics g, PageFormat pf, int pageIndex)
    {
        m_Log.debug("print(" + pageIndex + ")");

        HPage hpage = getPage(pageIndex, true);
        if (hpage == null) {
            m_Log.debug("no such page");
            return NO_SUCH_PAGE;
        }

        try {
            m_Renderer.disposeCache();

            // sf is a percentage passed to GlintGraphics2D. For a printer page 500 wide and 700
            // high and a report page 1000 by 1000, min(0.5, 0.7) * 100 gives 50. The smaller ratio
            // keeps the page's aspect and fits both dimensions.
            double sf = 100.0;
            if (m_PhysicalPageSize != null) {
                PageFormat pageFormat = PrinterUtil.getPageFormat(hpage.page);
                sf = Math.min(pf.getWidth() / pageFormat.getWidth(), pf.getHeight()
                        / pageFormat.getHeight())
                        * 100.0;
            }

            GlintGraphics2D eg = new GlintGraphics2D((Graphics2D) g, sf);

            m_Renderer.renderPage(hpage.page, hpage.pos, eg);

            eg.flush();
        } catch (Exception e) {
            m_Log.error("Error while rendering page: " + e, e);
            synchronized (this) {
                m_Exception = e;
            }
            // Storing the exception makes the producer's addPage throw it. RenderException is
            // thrown here although print declares no checked exception.
            throw new RenderException("Error while rendering page: " + e);
        }

        return PAGE_EXISTS;
    }

    private synchronized HPage getPage(int pageIndex, boolean disposeAfter)
    {
        // The loop re-checks after every wake-up. It exits once the index exists, the report has
        // ended or a failure is recorded.
        while (pageIndex >= m_Pages.size() && !m_EndReport && m_Exception == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RenderException("ThreadedPrintable interrupted");
            }
        }

        if (pageIndex < m_Pages.size()) {
            HPage hpage = m_Pages.get(pageIndex);
            // Printing index n replaces entry n-1 with null. The list keeps its size, so indices
            // stay valid, while the earlier page can be freed. A later request for n-1 gets null
            // and is treated as no such page.
            if (disposeAfter && pageIndex > 0) {
                m_Pages.set(pageIndex - 1, null);
            }
            return hpage;
        }

        return null;
    }

    private PrintService m_PrintService;
    private HashPrintRequestAttributeSet m_AttributeSet;

    private EyeRenderer m_Renderer;
    private List<HPage> m_Pages;
    private boolean m_EndReport;
    private Exception m_Exception;
    /**
     * When this is null, page formats come straight from the page setup and sf stays at 100.
     */
    private Dimension m_PhysicalPageSize;

    private static class HPage
    {
        public HPage(int pos, Page page)
        {
            this.pos = pos;
            this.page = page;
        }

        /**
         * Horizontal sheet index within the logical page, passed to renderPage.
         */
        public int pos;
        public Page page;
    }

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ThreadedPrintable.class);
}
