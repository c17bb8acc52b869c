/*
 * Wraps an AWT Graphics for drawing one horizontal slice of a page. The constructor clips drawing
 * to the page area inside the margins, converted from twips to points, and moves the origin left
 * by the slice's horizontal shift, so content belonging to that slice lands at the page origin.
 * translate, setClip and clipRect keep m_Offset and m_ClipRect in step with the Graphics, and
 * dispose reverses the constructor's shift before the base dispose runs.
 */
package com.alvator.report2.physical;

import com.alvator.report2.logical.model.Page;
import com.alvator.report2.raw.model.PageSetup;
import com.alvator.report2.util.MetricConvertor;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

public class GraphicalRenderContext extends PhysicalRenderContext {

	public GraphicalRenderContext(PhysicalRenderer renderer, Graphics graphics, int hPageNo, Page page, Map<String, Object> context) {
		super(renderer, hPageNo, page, context);
		PageSetup pageSetup = page.getPageSetup();
		int topLeftX = MetricConvertor.twipToPoint(pageSetup.getLeft());
		int topLeftY = MetricConvertor.twipToPoint(pageSetup.getRight());
		int bottomRightX = MetricConvertor.twipToPoint(pageSetup.getTop());
		int bottomRightY = MetricConvertor.twipToPoint(pageSetup.getBottom());
		int width = MetricConvertor.twipToPoint(pageSetup.getWidth());
		int height = MetricConvertor.twipToPoint(pageSetup.getHeight());
		// The clip starts at the left and top margins and spans the page size minus both opposing
		// margins, all in points.
		m_ClipRect = new Rectangle(topLeftX, bottomRightX, width - topLeftX - topLeftY, height - bottomRightX - bottomRightY);
		m_Graphics = graphics;
		// shift is in twips, graphics in points
		translate(-m_HShift / 20, 0);
		m_Graphics.setClip(m_ClipRect);
		m_Offset.y = 0;
	}

	@Override
	public void dispose() {
		// This undoes the constructor's shift so the caller's Graphics gets back its original
		// origin.
		translate(m_HShift / 20, 0);
		super.dispose();
	}

	public Graphics getGraphics() {
		return m_Graphics;
	}

	public void translate(int x, int y) {
		m_Offset.x += x;
		m_Offset.y += y;
		// The tracked clip moves opposite to the origin so it keeps covering the same device area;
		// for example, translate(-100, 0) turns a clip x of 50 into 150.
		m_ClipRect.x -= x;
		m_ClipRect.y -= y;
		m_Graphics.translate(x,  y);
	}

	@Override
	public Point getOffset() {
		return m_Offset;
	}

	public Rectangle getClipBounds() {
		Rectangle rect = m_Graphics.getClipBounds();
		if (rect.width < 0) {
			rect.width = 0;
		}
		return m_ClipRect;
	}

	public void setClip(Rectangle rect) {
		m_Graphics.setClip(rect);
		m_ClipRect = rect;
	}

	public void clipRect(int x, int y, int width, int height) {
		// A negative width is raised to 0, so the intersection below becomes empty rather than
		// inverted.
		if (width < 0) {
			width = 0;
		}
		m_Graphics.clipRect(x, y, width, height);
		m_ClipRect = m_ClipRect.intersection(new Rectangle(x, y, width, height));
	}

	protected Graphics m_Graphics;
	protected Point m_Offset = new Point();
	protected Rectangle m_ClipRect;

}
