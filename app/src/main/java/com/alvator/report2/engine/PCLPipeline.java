/*
 * Configures PCL output: the file extension is ".pcl" and every report goes through a single paged
 * logical renderer, whose pages are handed to a new PCLPageListener for each result.
 */
package com.alvator.report2.engine;

import com.alvator.report2.physical.glint.GlintFactory;

public class PCLPipeline extends AbstractPipeline {
  public static final GlintFactory FACTORY = new GlintFactory();

  protected LogicalRendererEngine m_LogicalRenderer;

  /**
   * @throws PipelineException
   */
  public PCLPipeline() throws PipelineException {
    initFeature("DefaultFileExtension", ".pcl");
    // Created once and returned for every source, whatever the report's render details say.
    m_LogicalRenderer = new PagedLogicalRendererEngine();
  }

  /**
   * getLogicalRendererEngine
   *
   * @return LogicalRendererEngine
   */
  public LogicalRendererEngine getLogicalRendererEngine(Source source) {
    return m_LogicalRenderer;
  }

  /**
   * getPageListener
   *
   * @param result Result
   * @return PageListener
   */
  public PageListener getPageListener(Result result) {
    // A fresh listener per call, because each listener keeps per-report stream state.
    return new PCLPageListener(result);
  }



  /**
   * dispose
   */
  public void dispose() {
    m_LogicalRenderer = null;
    super.dispose();
  }

}
