/*
 * XML output pipeline that chooses, per source, between a paged and a streamed logical renderer
 * engine. The choice is made from the raw report's XML render details, and output goes through an
 * XMLPageListener. Both engines are created once and reused until dispose.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeTypes;
import com.alvator.report2.raw.model.RenderDetails;

public class XMLPipeline extends AbstractPipeline
{
    public XMLPipeline()
    {
        initFeature("DefaultFileExtension", ".xml");

        m_StreamedRenderer = new StreamedLogicalRendererEngine();
        m_PagedRenderer = new PagedLogicalRendererEngine();
    }

    public LogicalRendererEngine getLogicalRendererEngine(Source source)
    {
        // Render details are always looked up under the XML MIME type, whichever result type is
        // requested.
        RenderDetails rd = source.getRawReport().getRenderDetails(MimeTypes.XML().value());

        if (isPaged(rd)) {
            return m_PagedRenderer;
        } else {
            return m_StreamedRenderer;
        }
    }

    public PageListener getPageListener(Result result)
    {
        return new XMLPageListener(result);
    }

    public void dispose()
    {
        m_StreamedRenderer = null;
        // After dispose, getLogicalRendererEngine returns null.
        m_PagedRenderer = null;

        super.dispose();
    }

    /**
     * Returns true if rd indicates that the renderer should use a paged
     * approach.
     * 
     * @param rd
     *        RenderDetails to check
     * @return whether rendering should be paged
     */
    public boolean isPaged(RenderDetails rd)
    {
        if (rd == null) {
            return false;
        }
        // A missing Paged value counts as "Yes". So render details without Paged are paged, Paged
        // set to "No" is streamed, and no render details at all means streamed.
        String paged = rd.getParameterValue("Paged", "Yes");
        if ("Yes".equals(paged)) {
            return true;
        } else {
            return false;
        }
    }

    protected LogicalRendererEngine m_StreamedRenderer;
    protected LogicalRendererEngine m_PagedRenderer;
}
