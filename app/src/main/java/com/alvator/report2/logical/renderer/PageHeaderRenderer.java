/*
 * Builds the report's page header from a visible raw element holder. The header spans the
 * context's body width, takes the raw height and background, and is kept together. Its children
 * are rendered into it first. It is then stored with setPageHeader rather than addElement, so it
 * becomes the page header instead of a body element.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.model.PageHeader;
import com.alvator.report2.raw.model.RawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;

/**
 * Renders a PageHeader element into a logical element.
 * <p>
 * 
 */
public class PageHeaderRenderer extends BasicLogicalRenderer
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
			PageHeader logPageHeader = new PageHeader();
			logPageHeader.setRaw(raw);
			// Width comes from the context's body width, not from the raw element.
			logPageHeader.setWidth(context.getBodyWidth());
			logPageHeader.setHeight(raw.getHeight());
			logPageHeader.setBackgroundColor(raw.getBackgroundColor());
			logPageHeader.setKeepTogether(true);

			// Children must be rendered before setPageHeader so the stored header already holds
			// its content.
			context.renderChildren(raw, logPageHeader);
			context.setPageHeader(logPageHeader);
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
		.getLogger(PageHeaderRenderer.class);
}
