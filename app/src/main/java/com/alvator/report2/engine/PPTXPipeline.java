/*
 * Configures PPTX output: a ".pptx" extension, one paged engine for every source, and a new
 * PPTXPageListener for each result.
 */
package com.alvator.report2.engine;

public class PPTXPipeline extends AbstractPipeline {
    public PPTXPipeline() {
        initFeature("DefaultFileExtension", ".pptx");
        m_LogicalRenderer = new PagedLogicalRendererEngine();
    }

    public LogicalRendererEngine getLogicalRendererEngine(Source source) {
        return m_LogicalRenderer;
    }

    public PageListener getPageListener(Result result) {
        return new PPTXPageListener(result);
    }

    public void dispose() {
        m_LogicalRenderer = null;
        super.dispose();
    }

    protected LogicalRendererEngine m_LogicalRenderer;
}
