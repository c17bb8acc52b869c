/*
 * Builds a logical report for a request through a sectioned render container. It gets a
 * LogicalRenderer from the container class, runs it on the request's raw report and disposes the
 * container afterwards.
 */
package com.alvator.report2.engine;

import com.alvator.report2.RenderException;
import com.alvator.report2.logical.LogicalRenderer;
import com.alvator.report2.logical.SectionedRenderContainer;
import com.alvator.report2.logical.model.LogicalReport;

public class SectionedLogicalRendererEngine implements LogicalRendererEngine {

    @Override
    public LogicalReport process(Request request) throws RenderException {
        SectionedRenderContainer container = new SectionedRenderContainer(request);
        try {
            // The renderer comes from a static lookup on the container class, not from the
            // instance. The finally block disposes the container even when process throws.
            LogicalRenderer renderer = SectionedRenderContainer.get(LogicalRenderer.class);
            return renderer.process(request.getRawReport());
        } finally {
            container.dispose();
        }
    }
}
