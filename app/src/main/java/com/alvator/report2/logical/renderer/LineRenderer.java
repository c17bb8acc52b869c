/*
 * Turns a visible raw Line into a logical Line nested inside a Rectangle built from the raw
 * element, then adds that rectangle to the render context. Invisible lines produce nothing. render
 * sets up the container and its clip flags, creates the logical line, and applies insetBorder to
 * it. copyLineAttrs then copies the endpoints, divisor, width, color, style, and each arrow end's
 * style, width and color before the line is nested and the rectangle is registered.
 */
package com.alvator.report2.logical.renderer;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.model.Rectangle;
import com.alvator.report2.raw.model.Line;
import com.alvator.report2.raw.model.RawModelElement;

/**
 * Renders a Line element into a logical element.
 *
 */
public class LineRenderer extends BasicLogicalRenderer
{
	/**
	 * Overrides render.
	 * 
	 * @see com.alvator.report2.logical.renderer.ILogicalRenderer#render(LogicalRenderContext,
	 *      RawModelElement)
	 */
	public void render(LogicalRenderContext context, RawModelElement element)
	{
		// The cast throws ClassCastException for any other element type, so only Line elements may
		// be routed to this renderer.
		Line raw = (Line)element;
		if (raw.isVisible())
		{
			Rectangle rect = buildRect(raw);

			// Curved clipping is on and padded clipping is off, whereas MapRenderer turns padded
			// clipping on for its image.
			rect.setCurvedClip(true);
			rect.setPaddedClip(false);

			com.alvator.report2.logical.model.Line line = new com.alvator.report2.logical.model.Line();
			line.setRaw(raw);
			
			insetBorder(raw, line);
			
			copyLineAttrs(raw, line);
			// The line is attached before the rectangle goes to the context, so the context
			// receives the finished container.
			rect.addLogicalElement(line);
			context.addElement(rect);
		}
	}

	/**
	 * Copies line attributes to element.
	 * <p>
	 * 
	 * @param raw
	 *            the raw
	 * @param line
	 *            the line
	 * 
	 */
	public void copyLineAttrs(Line raw,
		com.alvator.report2.logical.model.Line line)
	{
		// Coordinates are copied unchanged, with no scaling or offset applied here.
		line.setX1(raw.getX1());
		line.setY1(raw.getY1());
		line.setX2(raw.getX2());
		line.setY2(raw.getY2());
		line.setDivisor(raw.getDivisor());
		line.setLineWidth(raw.getLineWidth());
		line.setLineColor(raw.getLineColor());
		line.setLineStyle(raw.getLineStyle());
		line.setArrowStyle1(raw.getArrowStyle1());
		line.setArrowStyle2(raw.getArrowStyle2());
		line.setArrowWidth1(raw.getArrowWidth1());
		line.setArrowWidth2(raw.getArrowWidth2());
		line.setArrowColor1(raw.getArrowColor1());
		line.setArrowColor2(raw.getArrowColor2());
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
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LineRenderer.class);
}
