/*
 * A pipeline that uses a single tree-based logical renderer engine for every source. Pages go to a
 * LogicalPageListener that writes to the result. The default file extension is .tree.xml.
 */
package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;

public class TreePipeline extends AbstractPipeline
{

    public TreePipeline()
    {
        initFeature("DefaultFileExtension", ".tree.xml");

        m_LogicalRenderer = new TreeLogicalRendererEngine();
    }

    public LogicalRendererEngine getLogicalRendererEngine(Source source)
    {
        // The source is ignored; the same engine instance serves every request until dispose.
        return m_LogicalRenderer;
    }

    public PageListener getPageListener(Result result)
    {
        return new LogicalPageListener(result);
    }

    public void dispose()
    {
        // After dispose, getLogicalRendererEngine returns null.
        m_LogicalRenderer = null;

        super.dispose();
    }

    /**
     * The pipeline exposes two MIME types, plain XML and the logical RML type.
     */
    public static final MimeType MIME_TYPE_1 = MimeTypes.XML();
    public static final MimeType MIME_TYPE_2 = MimeTypes.RML_LOGICAL();

    private LogicalRendererEngine m_LogicalRenderer;
}
