/*
 * Converts a raw PageBreak into a logical page break at the raw element's position and adds it to
 * the render context. The break carries the reset-page-count flag. Unlike the other renderers in
 * this package, it has no visibility check, so every page break reaches the context.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.raw.model.PageBreak;
import com.alvator.report2.raw.model.RawModelElement;

/**
 * Renders a PageBreak element into a logical page break.
 * 
 */
public class PageBreakRenderer extends BasicLogicalRenderer
{
	/**
	 * Overrides render.
	 * 
	 * @see com.alvator.report2.logical.renderer.ILogicalRenderer#render(LogicalRenderContext,
	 *      RawModelElement)
	 */
	public void render(LogicalRenderContext context, RawModelElement element)
	{
		PageBreak raw = (PageBreak)element;
		com.alvator.report2.logical.model.PageBreak pageBreak = new com.alvator.report2.logical.model.PageBreak();
		pageBreak.setRaw(raw);
		// Only the top is set from the raw position; no left, width or height is given to the
		// break.
		pageBreak.setTop(raw.getPosition());
		pageBreak.setResetPageCount(raw.isResetPageCount());
		context.addElement(pageBreak);
	}

	/**
	 * Overrides getLog.
	 * 
	 * @see com.alvator.report2.logical.renderer.BasicLogicalRenderer#getLog()
	 */
	@Override
	protected ElxLoggerJ getLog()
	{
		return m_Log;
	}

	/** The log. */
	private static ElxLoggerJ m_Log = ElxLoggerJ
		.getLogger(PageBreakRenderer.class);
}
