package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Rectangle;

/**
 * Renders a Rect element into a logical element.
 *
 */
public class RectRenderer extends BasicLogicalRenderer
{
	/**
	 * Overrides render.
	 * 
	 * @see com.alvator.report2.logical.renderer.ILogicalRenderer#render(LogicalRenderContext,
	 *      RawModelElement)
	 */
	public void render(LogicalRenderContext context, RawModelElement element)
	{
		// Raw rectangles map to a logical rectangle with no children; each copy step carries one
		// group of attributes.
		Rectangle rc = (Rectangle)element;
		if (rc.isVisible())
		{
			com.alvator.report2.logical.model.Rectangle logical = new com.alvator.report2.logical.model.Rectangle();
			logical.setRaw(rc);
			
			copyRectAttrs(rc, logical);
			copyPaddingAttrs(rc, logical);
			copyBorderAttrs(rc, logical);
			copyBackgroundAttrs(rc, logical);
			copyCurveAttrs(rc, logical);
			context.addElement(logical);
		}
	}

	/**
	 * Copy curve attrs.
	 * <p>
	 * 
	 * @param rc
	 *            the rc
	 * @param logical
	 *            the logical
	 * 
	 */
	protected void copyCurveAttrs(Rectangle rc,
		com.alvator.report2.logical.model.Rectangle logical)
	{
		// Only the corner radius is copied here; other attributes are set by the inherited copy
		// methods.
		logical.setBorderRadius(rc.getBorderRadius());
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
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(RectRenderer.class);
}
