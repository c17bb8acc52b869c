/*
 * Forwards report lifecycle events to a PDFGenerator that writes into the result's output stream.
 * startReport opens the stream and creates the generator, and every later event is ignored until
 * then, and again after dispose, because isReceiving only checks the generator. The current page
 * sequence is kept so that each sequence's page-count template can be filled with its cached
 * count. A page failure or the end of the report closes the stream and clears all state.
 */
package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.physical.pdf.PDFGenerator;
import com.alvator.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;

public class PDFPageListener implements PageListener {
    public PDFPageListener(Result result) {
        m_Result = result;
    }

    public void startReport(PageSource pageSource) throws RenderException {
        try {
            m_Out = m_Result.getOutputStream();
            m_Generator = new PDFGenerator(m_Out);
            m_Generator.startReport(pageSource);
        } catch (IOException e) {
            throw new RenderException("Can't open output stream: " + e, e);
        }
    }

    public void startPageSequence(PageSequence ps) throws RenderException {
        if (isReceiving()) {
            // When a sequence resets numbering, the page-count template of the previous sequence
            // is filled with that sequence's final count before switching.
            if (ps.isResetPageCount() && m_CurrentPS != null) {
                int cachedPageCount = m_CurrentPS.getCachedPageCount();
                m_Generator.completePageCountTemplate(cachedPageCount);
            }
            m_CurrentPS = ps;
        }
    }

    public void addPage(Page page) throws RenderException {
        if (isReceiving()) {
            try {
                m_Generator.addPage(page);
            } catch (Throwable e) {
                FileUtil.close(m_Out);
                dispose();
                // A RenderException passes through unchanged, and anything else is wrapped.
                if (e instanceof RenderException) {
                    throw (RenderException)e;
                } else {
                    throw new RenderException("Error rendering PDF: " + e, e);
                }
            }
        }
    }

    /**
     * Nothing happens here; a template is completed when a later sequence resets the count, or in
     * endReport.
     */
    public void endPageSequence(PageSequence ps) throws RenderException {
    }

    public void endReport(PageSource pageSource) throws RenderException {
        if (isReceiving()) {
            try {
                // The last sequence's page-count template is completed before endReport finalises the
                // PDF.
                if (m_CurrentPS != null) {
                    int cachedPageCount = m_CurrentPS.getCachedPageCount();
                    m_Generator.completePageCountTemplate(cachedPageCount);
                }
                m_Generator.endReport(pageSource);
            } finally {
                // This runs even if completing the template or endReport throws, so the stream is
                // closed and the listener stops receiving either way.
                FileUtil.close(m_Out);
                dispose();
            }
        }
    }

    /**
     * This returns false both before startReport and after dispose.
     */
    private boolean isReceiving() {
        return m_Generator != null;
    }

    private void dispose() {
        m_Result = null;
        m_Generator = null;
        m_Out = null;
        m_CurrentPS = null;
    }

    private Result m_Result;
    private PDFGenerator m_Generator;
    private OutputStream m_Out;
    private PageSequence m_CurrentPS;
}
