/*
 * Builds a logical report for a request through a tree render container. It gets a LogicalRenderer
 * from the container class, runs it on the raw report and disposes the container even if rendering
 * throws.
 */
package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.LogicalRenderer;
import com.alvator.report2.logical.TreeRenderContainer;
import com.alvator.report2.logical.model.LogicalReport;

public class TreeLogicalRendererEngine implements LogicalRendererEngine
{

    @Override
    public LogicalReport process(LogicalRendererEngine.Request request) throws RenderException
    {
        TreeRenderContainer container = new TreeRenderContainer(request);
        try {
            // The renderer is looked up statically on the container class, not on the instance
            // just created.
            LogicalRenderer renderer = TreeRenderContainer
                    .get(LogicalRenderer.class);
            return renderer.process(request.getRawReport());
        } finally {
            container.dispose();
        }
    }
}
