/*
 * Draws a chart base's axes in two passes that share one label layout: render() draws the grid
 * lines of each present axis and then the labels buildLabels() lays out, and getBoundingBox()
 * reruns buildLabels() on the same vertices to report how far those labels reach. Tick labels sit
 * on a line pushed TICK_GAP beyond a base edge; the axis title starts LABEL_GAP off that line's
 * midpoint and is nudged outward until it clears them.
 */
package com.alvator.limn.chart;

import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.Line3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.RenderContext;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of a chart box: grid lines for the bottom-left axis (along the front edge, vertices 1
 * to 6) and the bottom-right axis (along the right edge, vertices 5 to 6), with their tick and
 * axis labels in front of and to the right of the base.
 */
public class BaseAxisOverlay extends AbstractAxisOverlay
{
	/**
	 * Distance, in vertex coordinates, that the tick-label line lies beyond the base edge.
	 */
	public static final int TICK_GAP = 10;
	/**
	 * Screen offset of the axis title from the tick line's midpoint before any nudging.
	 */
	public static final int LABEL_GAP = 20;

	/**
	 * Either axis may be null.
	 */
	public BaseAxisOverlay(IAxisValues leftValues, IAxisValues rightValues)
	{
		m_LeftValues = leftValues;
		m_RightValues = rightValues;
	}

	public void setLeftTickUi(Color grid, Color tick, Font font)
	{
		m_LeftGridColor = grid;
		m_LeftTickLabelColor = tick;
		m_LeftTickLabelFont = font;
	}

	public void setLeftLabelUi(String label, Color color, Font font)
	{
		m_LeftLabel = label;
		m_LeftLabelColor = color;
		m_LeftLabelFont = font;
	}

	public void setRightTickUi(Color grid, Color tick, Font font)
	{
		m_RightGridColor = grid;
		m_RightTickLabelColor = tick;
		m_RightTickLabelFont = font;
	}

	public void setRightLabelUi(String label, Color color, Font font)
	{
		m_RightLabel = label;
		m_RightLabelColor = color;
		m_RightLabelFont = font;
	}

	@Override
	public void buildLabels(RenderContext ctx, ArrayOf3dPoints pnts, List<Label> labels)
	{
		FontRenderContext fctx = ctx.getFontRenderContext();
		// A null axis and one whose isShowAxis() is false both give no labels; the grid is decided
		// separately in render().
		if (m_LeftValues != null && m_LeftValues.isShowAxis())
		{
			// ticks in front of the front edge (1 to 6), the axis label below them
			Point3d from = new Line3d(pnts.getPoint(0), pnts.getPoint(1)).extend(TICK_GAP);
			// Extending edge 0-1 past 1 and edge 5-6 past 6 by the same gap puts each end of the
			// tick line TICK_GAP outside the front edge.
			Point3d to = new Line3d(pnts.getPoint(5), pnts.getPoint(6)).extend(TICK_GAP);
			axisLabels(ctx, fctx, new Line3d(from, to), m_LeftValues, 2, m_LeftTickLabelColor, m_LeftTickLabelFont,
			           m_LeftLabel, m_LeftLabelColor, m_LeftLabelFont, 0, 1, labels);
		}
		if (m_RightValues != null && m_RightValues.isShowAxis())
		{
			// ticks right of the right edge (5 to 6), the axis label right of them
			Point3d from = new Line3d(pnts.getPoint(0), pnts.getPoint(5)).extend(TICK_GAP);
			// Here the ends are pushed out along edges 0-5 and 1-6, beside the right edge.
			Point3d to = new Line3d(pnts.getPoint(1), pnts.getPoint(6)).extend(TICK_GAP);
			axisLabels(ctx, fctx, new Line3d(from, to), m_RightValues, 1, m_RightTickLabelColor, m_RightTickLabelFont,
			           m_RightLabel, m_RightLabelColor, m_RightLabelFont, 1, 0, labels);
		}
	}

	private void axisLabels(RenderContext ctx, FontRenderContext fctx, Line3d tickLine, IAxisValues values, int align,
	                        Color tickColor, Font tickFont, String text, Color color, Font font, int dx, int dy,
	                        List<Label> labels)
	{
		// Tick label bounds are gathered only so the title can avoid them; the list stays empty
		// when tick labels are hidden, leaving the title at its first offset.
		List<Rectangle2D> ticks = new ArrayList<Rectangle2D>();
		if (values.isShowTickLabels())
		{
			int lc = values.getPositionCount();
			for (int ix = 0; ix < lc; ix++)
			{
				IAxisValues.Position pos = values.getPosition(ix);
				// location is a fraction of the tick line: 0 is its from end and 1 its to end, so
				// 0.25 becomes 25 percent, a quarter of the way along.
				Point p = project(ctx, tickLine.position(pos.location * 100.0));
				// Adds half the font size to screen y, 6 for a 12-point font, before the label is
				// anchored.
				p.y += tickFont.getSize() / 2;
				Label label = new Label(pos.label, p, align, 4, tickColor, tickFont);
				ticks.add(label.getBoundingBox(fctx));
				labels.add(label);
			}
		}
		if (Util.notEmpty(text))
		{
			// position(50.0) is the tick line's midpoint; dx and dy choose the screen axis the
			// title is pushed along.
			Point p = project(ctx, tickLine.position(50.0));
			p.x += dx * LABEL_GAP;
			p.y += dy * LABEL_GAP;
			Label label = new Label(text, p, align, 4, color, font);
			Rectangle2D bounds = label.getBoundingBox(fctx);
			// move the label away from the base until it clears the tick labels
			while (intersects(bounds, ticks))
			{
				// Each pass moves 5 units, so a title overlapping at 20 is retried at 25, 30 and
				// so on; dx and dy must not both be zero, and both callers pass exactly one of
				// them as 1.
				label.offsetX(dx * 5);
				label.offsetY(dy * 5);
				bounds = label.getBoundingBox(fctx);
			}
			labels.add(label);
		}
	}

	private static Point project(RenderContext ctx, Point3d point)
	{
		// ctx.project returns the camera's reused buffer, so the coordinates are read at once and
		// truncated into a new Point.
		ArrayOf3dPoints pts = new ArrayOf3dPoints(1);
		pts.setPoint(0, point);
		ArrayOf3dPoints scrn = ctx.project(pts);
		return new Point((int) scrn.x[0], (int) scrn.y[0]);
	}

	@Override
	public void render(Graphics2D g2d, RenderContext ctx, RenderedPolygon poly, Polygon scrnpoly)
	{
		ArrayOf3dPoints pnts = poly.getPolyhedron().getVertices();
		// Grid lines only need the axis to be present; isShowAxis() affects just the labels built
		// below.
		if (m_LeftValues != null)
		{
			// lines across the base from the front edge to the back edge
			grid(g2d, ctx, new Line3d(pnts.getPoint(1), pnts.getPoint(6)), new Line3d(pnts.getPoint(0), pnts.getPoint(5)),
			     m_LeftValues, m_LeftGridColor);
		}
		if (m_RightValues != null)
		{
			// lines across the base from the left edge to the right edge
			grid(g2d, ctx, new Line3d(pnts.getPoint(0), pnts.getPoint(1)), new Line3d(pnts.getPoint(5), pnts.getPoint(6)),
			     m_RightValues, m_RightGridColor);
		}
		List<Label> labels = new ArrayList<Label>();
		buildLabels(ctx, pnts, labels);
		for (Label label : labels)
			label.draw(g2d);
	}

	private void grid(Graphics2D g2d, RenderContext ctx, Line3d line1, Line3d line2, IAxisValues values, Color color)
	{
		g2d.setColor(color);
		ArrayOf3dPoints gridPnts = new ArrayOf3dPoints(2);
		int lc = values.getPositionCount();
		for (int ix = 0; ix < lc; ix++)
		{
			double loc = values.getPosition(ix).location * 100;
			gridPnts.setPoint(0, line1.position(loc));
			gridPnts.setPoint(1, line2.position(loc));
			// Both ends are projected in one call and read before the next call overwrites the
			// shared buffer.
			ArrayOf3dPoints scrn = ctx.project(gridPnts);
			g2d.drawLine((int) scrn.x[0], (int) scrn.y[0], (int) scrn.x[1], (int) scrn.y[1]);
		}
	}

	@Override
	public Rectangle2D getBoundingBox(RenderContext ctx, ArrayOf3dPoints pnts)
	{
		List<Label> labels = new ArrayList<Label>();
		buildLabels(ctx, pnts, labels);
		FontRenderContext fctx = ctx.getFontRenderContext();
		Rectangle2D result = null;
		for (Label label : labels)
		{
			Rectangle2D bb = label.getBoundingBox(fctx);
			// The result is null when no label was built; grid lines lie on the base and are not
			// counted.
			result = (result == null) ? bb : result.createUnion(bb);
		}
		return result;
	}

	private IAxisValues m_LeftValues;
	private IAxisValues m_RightValues;
	private Color m_LeftGridColor = Color.gray;
	private Color m_LeftTickLabelColor = Color.black;
	private Font m_LeftTickLabelFont = ChartWorld.DEFAULT_LABEL_FONT;
	private String m_LeftLabel;
	private Color m_LeftLabelColor = Color.black;
	private Font m_LeftLabelFont = ChartWorld.DEFAULT_LABEL_FONT;
	private Color m_RightGridColor = Color.gray;
	private Color m_RightTickLabelColor = Color.black;
	private Font m_RightTickLabelFont = ChartWorld.DEFAULT_LABEL_FONT;
	private String m_RightLabel;
	private Color m_RightLabelColor = Color.black;
	private Font m_RightLabelFont = ChartWorld.DEFAULT_LABEL_FONT;
}
