/*
 * Builds the report's page footer from a visible raw element holder. The footer spans the
 * context's body width, takes the raw height and background, and is kept together. Its children
 * are rendered into it first. It is then stored with setPageFooter rather than addElement, so it
 * becomes the page footer instead of a body element.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.model.PageFooter;
import com.alvator.report2.raw.model.RawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;

/**
 * Renders a PageFooter element into a logical element.
 * 
 */
public class PageFooterRenderer extends BasicLogicalRenderer
{
	/**
	 * Overrides render.
	 * 
	 * @see com.alvator.report2.logical.renderer.ILogicalRenderer#render(LogicalRenderContext,
	 *      RawModelElement)
	 */
	public void render(LogicalRenderContext context, RawModelElement element)
	{
		RawElementHolder raw = (RawElementHolder)element;
		if (raw.isVisible())
		{
			PageFooter logPageFooter = new PageFooter();
			logPageFooter.setRaw(raw);
			// Width comes from the context's body width, not from the raw element.
			logPageFooter.setWidth(context.getBodyWidth());
			logPageFooter.setHeight(raw.getHeight());
			logPageFooter.setBackgroundColor(raw.getBackgroundColor());
			logPageFooter.setKeepTogether(true);

			// Children must be rendered before setPageFooter so the stored footer already holds
			// its content.
			context.renderChildren(raw, logPageFooter);
			context.setPageFooter(logPageFooter);
		}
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
		.getLogger(PageFooterRenderer.class);
}
