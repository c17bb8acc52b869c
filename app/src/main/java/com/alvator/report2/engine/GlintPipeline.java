package com.alvator.report2.engine;

import com.alvator.arch.MimeTypes;
import com.alvator.glint.GraphicsCodes;
import com.alvator.report2.physical.glint.GlintFactory;
import com.alvator.report2.raw.model.RenderDetails;

/**
 * This class defines a pipeline for Glint output (direct drawing),
 * either paged or streamed.
 */
public class GlintPipeline extends AbstractPipeline implements GraphicsCodes {

    /**
     * Format of physical output supported achieved with the direct
     * drawing Factory
     */
    public static final GlintFactory FACTORY = new GlintFactory();
    
    // -------------------------------------------------------------------------
    // Constructor and methods
    // -------------------------------------------------------------------------

    public GlintPipeline() {
        // This pipeline serves both paged and streamed output, choosing the renderer from the
        // report's Glint render details.
        initFeature("DefaultFileExtension", ".glint");
        
        m_LogicalRenderer = new PagedLogicalRendererEngine();
        m_StreamedRenderer = new StreamedLogicalRendererEngine();
    }
    
    /**
     * Output is paged unless the render details contain a "Paged"
     * parameter with a value other than "Yes".
     * If there are no render details, or no Paged parameter, we assume paged output.
     */
    public boolean isPaged(RenderDetails renderDetails) {
        if (renderDetails == null) {
            return true;
        }

        // A missing parameter defaults to "Yes"; the comparison is case-sensitive, so "yes" gives
        // streamed output.
        String pagedInput = renderDetails.getParameterValue("Paged", "Yes");
        return "Yes".equals(pagedInput);
    }

    /**
     * Return an LogicalRendererEngine.
     */
    public LogicalRendererEngine getLogicalRendererEngine(Source source) {
        if (isPaged(source.getRawReport().getRenderDetails(MimeTypes.GLINT().value()))) {
            return m_LogicalRenderer;
        }
        else {
            return m_StreamedRenderer;
        }
    }
  
    /**
     * Return a new PageListener instance.
     */
    public PageListener getPageListener(Result result) {
        /**
         * A result whose Result.Type feature is "Result.Stream" gets a
         * stream page listener, anything else a model page listener.
         */
        if ("Result.Stream".equals(result.getFeature("Result.Type"))) {
            return new GlintStreamPageListener(result);
        }
        else {
            return new GlintModelPageListener(result);
        }
    }

    public void dispose() {
        // The renderers are released before the superclass disposes, and this pipeline should not
        // be used afterwards.
        m_LogicalRenderer = null;
        m_StreamedRenderer = null;
        super.dispose();
    }
    
    // -------------------------------------------------------------------------
    // Instance Variables
    // -------------------------------------------------------------------------    

    protected LogicalRendererEngine m_LogicalRenderer;
    protected LogicalRendererEngine m_StreamedRenderer;
}
