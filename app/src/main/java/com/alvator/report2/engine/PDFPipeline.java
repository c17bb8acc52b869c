/*
 * Configures PDF output: a ".pdf" default extension, one PagedLogicalRendererEngine reused for
 * every source, and a new PDFPageListener for each result.
 */
package com.alvator.report2.engine;

import com.alvator.graphics.font.IFontMeasurerFactory;
import com.alvator.report2.physical.pdf.PDFFactory;

public class PDFPipeline extends AbstractPipeline {
    public PDFPipeline() {
        initFeature("DefaultFileExtension", ".pdf");
        m_LogicalRenderer = new PagedLogicalRendererEngine();
    }

    public LogicalRendererEngine getLogicalRendererEngine(Source source) {
        return m_LogicalRenderer;
    }

    public PageListener getPageListener(Result result) {
        return new PDFPageListener(result);
    }

    public IFontMeasurerFactory getFontMeasurerFactory() {
        // Each call returns a new factory, so measurer caches are not shared between callers.
        return new PDFFontMeasurerFactory();
    }

    public void dispose() {
        m_LogicalRenderer = null;
        super.dispose();
    }

    protected LogicalRendererEngine m_LogicalRenderer;

    public static final PDFFactory FACTORY = new PDFFactory();
}
