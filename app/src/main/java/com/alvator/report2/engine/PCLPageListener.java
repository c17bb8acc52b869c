/*
 * Streams report pages to a PCL renderer as the pages arrive. startReport only stores the page
 * source. The output stream and renderer are opened lazily on the first page, or at endReport when
 * there were no pages, so startReport must come before either. endReport closes the renderer first
 * and then the stream.
 */
package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.model.Page;
import com.alvator.report2.logical.model.PageSequence;

import java.io.IOException;
import java.io.OutputStream;

public class PCLPageListener implements PageListener {

  private Result m_Result;
  private PageSource m_PageSource;
  private PCLRenderer m_Renderer;
  private OutputStream m_Out;

  public PCLPageListener(Result result) {
    m_Result = result;
  }

  public void startReport(PageSource pageSource) throws RenderException {
    m_PageSource = pageSource;
  }

  public void startPageSequence(PageSequence pageSequence) throws RenderException {
  }

  public void addPage(Page page) throws RenderException {
    lazyStart();
    // a single page may span several horizontal pages, so render each of them
    int width = page.getPageSetup ().getHorizontalPageCount ();
    for (int xPage = 0; xPage < width; xPage++) {
      m_Renderer.renderPage(page, xPage);
    }
  }

  public void endPageSequence(PageSequence pageSequence) throws RenderException {

  }

  public void endReport(PageSource pageSource) throws RenderException {
    lazyStart();
    // The inner finally closes the stream even when closing the renderer fails.
    try {
      try {
        m_Renderer.close();
      }
      finally {
        m_Out.close();
      }
    }
    catch (IOException ex) {
      // Close failures are wrapped as a RenderException, with the original as the cause.
      throw new RenderException("Can't close stream: " + ex, ex);
    }
    // process complete clean up
    m_Result = null;
    m_Renderer = null;
    m_Out = null;
  }

  /**
   * Guarded by m_Out, so the renderer is created and started only once per report.
   */
  private void lazyStart() {
    if (m_Out == null) {
      try {
        m_Out = m_Result.getOutputStream();
        m_Renderer = new PCLRenderer (m_Out);
        m_Renderer.startReport (m_PageSource);
      }
      catch (IOException ex) {
        throw new RenderException("Can't open stream: " + ex, ex);
      }
    }
  }

}
