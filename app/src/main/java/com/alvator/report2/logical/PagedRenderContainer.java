/*
 * Registers paged implementations for LogicalRenderer and LogicalRenderContext, building on the
 * streamed container created from the request.
 */
package com.alvator.report2.logical;

import com.alvator.report2.engine.LogicalRendererEngine;

/**
  * PagedRenderContainer.java
  */
 public class PagedRenderContainer extends StreamedRenderContainer
{
	/*************************************************************************
	 *
	 * Constructor.
	 *
	 *************************************************************************/
	public PagedRenderContainer(LogicalRendererEngine.Request request)
	{
		super(request);
	}

	@Override
	protected void initSpecialized()
	{
		m_Container.register(LogicalRenderer.class,       PagedLogicalRenderer.class);
		// Keep this paired with the line above: the paged context's pushScope asserts a
		// PagedSectionRenderer, which PagedLogicalRenderer supplies.
		m_Container.register(LogicalRenderContext.class, PagedLogicalRenderContext.class);
	}	
}
