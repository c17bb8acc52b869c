/*
 * Sets up streamed rendering but registers the tree renderer and tree render context in the
 * container, in place of the base LogicalRenderer and LogicalRenderContext.
 */
package com.alvator.report2.logical;

import com.alvator.report2.engine.LogicalRendererEngine;

/**
 * Creates a simple tree structure of pages
 *
 */
public class TreeRenderContainer extends StreamedRenderContainer
{
    public TreeRenderContainer(LogicalRendererEngine.Request request)
    {
        super(request);
    }

    protected void initSpecialized()
    {
        m_Container.register(LogicalRenderer.class, TreeLogicalRenderer.class);
        m_Container.register(LogicalRenderContext.class, TreeLogicalRenderContext.class);
    }
}
