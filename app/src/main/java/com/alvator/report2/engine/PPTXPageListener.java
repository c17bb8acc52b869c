/*
 * Collects pages into a PPTRenderer and writes the deck to the result's output stream when the
 * report ends. startReport only opens the stream and keeps the render details, and the renderer is
 * created on the first addPage. Page sequence events do nothing.
 */
package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;
import com.alvator.report2.physical.ppt.PPTRenderer;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.raw.model.RenderDetails;

import java.io.IOException;
import java.io.OutputStream;

public class PPTXPageListener implements PageListener {
    public PPTXPageListener(Result result) {
        m_Result = result;
    }

    public void startReport(PageSource pageSource) throws RenderException {
        try {
            m_Out = m_Result.getOutputStream();
            // The render details are kept for building the renderer in addPage.
            m_RenderDetails = pageSource.getRenderDetails();
        } catch (IOException e) {
            throw new RenderException("Can't open output stream: " + e, e);
        }
    }

    public void startPageSequence(PageSequence ps) throws RenderException {
    }

    public void addPage(Page page) throws RenderException {
        // The renderer is built lazily from the first page, so its page setup applies to the whole
        // deck.
        if (m_Renderer == null) {
            try {
                PageSetup pageSetup = page.getPageSetup();
                m_Renderer = new PPTRenderer(m_RenderDetails, pageSetup);
            } catch (IOException e) {
                throw new RenderException("Can't construct pptx: " + e, e);
            }
        }
        try {
            m_Renderer.addPage(page);
        } catch (IOException e) {
            throw new RenderException("Can't write page: " + e, e);
        }
    }

    public void endPageSequence(PageSequence ps) throws RenderException {
    }

    public void endReport(PageSource pageSource) throws RenderException {
        // If no pages were added, nothing is written and the stream is just closed.
        try (OutputStream out = m_Out) {
            if (m_Renderer != null) {
                m_Renderer.endReport(out);
            }
        } catch (IOException e) {
            throw new RenderException("Can't close stream: " + e, e);
        }
        // These fields are cleared only when writing and closing both succeed.
        m_Result = null;
        m_Renderer = null;
        m_Out = null;
    }

    private Result m_Result;
    private PPTRenderer m_Renderer;
    private RenderDetails m_RenderDetails;
    private OutputStream m_Out;
}
