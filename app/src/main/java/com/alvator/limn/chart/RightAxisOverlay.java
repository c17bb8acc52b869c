/*
 * Lays out and draws an axis beside a chart box. It draws grid lines across one face at every
 * position an IAxisValues supplies, places tick labels along an edge pushed outward by TICK_GAP,
 * and adds an optional axis label. buildLabels is the one place labels are positioned. render
 * calls it to draw the labels after the grid, and getBoundingBox calls it to measure the same
 * layout, so a placement change affects both. Colors and fonts come from setTickUi and setLabelUi,
 * and fall back to the field defaults when those are never called.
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
import java.util.Iterator;
import java.util.List;

public class RightAxisOverlay extends AbstractAxisOverlay
{

	public RightAxisOverlay (IAxisValues axisValues)
	{
		m_AxisValues = axisValues;
	}

	public void setTickUi (Color gridColor, Color labelColor, Font labelFont)
	{
		m_GridColor = gridColor;
		m_TickLabelColor = labelColor;
		m_TickLabelFont = labelFont;
	}

	public void setLabelUi (String label, Color color, Font font)
	{
		m_Label = label;
		m_LabelColor = color;
		m_LabelFont = font;
	}

	/**
	 * Appends to the caller's list instead of returning a new one, and adds nothing when the axis
	 * is hidden. Only vertices 0, 3, 4 and 5 of the box are read. Tick label boxes are collected
	 * so the axis label can later be moved off them.
	 */
	@Override
	public void buildLabels (RenderContext renderContext, ArrayOf3dPoints vertices, List<Label> labels)
	{
		if (!m_AxisValues.isShowAxis())
			return;

		List<Rectangle2D> boxes = new ArrayList<Rectangle2D>();
		// The axis label is centered on this edge from vertex 5 to vertex 4.
		Line3d ys = new Line3d(vertices.getPoint(5), vertices.getPoint(4));
		FontRenderContext fc = renderContext.getFontRenderContext();

		if (m_AxisValues.isShowTickLabels())
		{
			Line3d zs = new Line3d(vertices.getPoint(0), vertices.getPoint(5));
			Line3d zs2 = new Line3d(vertices.getPoint(3), vertices.getPoint(4));
			// Both edges that end at vertices 5 and 4 are extended by TICK_GAP, so the tick labels
			// sit on a line just beyond that edge rather than on it.
			Point3d p1 = zs.extend(TICK_GAP);
			Point3d p2 = zs2.extend(TICK_GAP);
			Line3d diag = new Line3d(p1, p2);
			int count = m_AxisValues.getPositionCount();
			for (int i = 0; i < count; ++i)
			{
				IAxisValues.Position pos = m_AxisValues.getPosition(i);
				// The location is multiplied by 100 before being passed to position, the same
				// scale as position(50d) below; a location of 0.25 becomes 25.
				Point3d tickPosition = diag.position(pos.location * 100d);
				// project works on point arrays, so the single point is wrapped in one; its
				// projected coordinates, truncated to int, become the label anchor.
				ArrayOf3dPoints tickPoint = new ArrayOf3dPoints(1);
				tickPoint.setPoint(0, tickPosition.x, tickPosition.y, tickPosition.z);
				ArrayOf3dPoints projPoint = renderContext.project(tickPoint);
				Point tick = new Point(new Point((int) projPoint.x[0], (int) projPoint.y[0]));
				Label tl = new Label(pos.label, tick, 1, 4, m_TickLabelColor, m_TickLabelFont);
				boxes.add(tl.getBoundingBox(fc));
				labels.add(tl);
			}
		}

		if (Util.notEmpty(m_Label))
		{
			Point3d labelPoint = ys.position(50d);
			// With tick labels present, the label starts at the projected midpoint shifted
			// LABEL_GAP pixels right and must then be moved clear of them.
			if (boxes.size() > 0)
			{
				ArrayOf3dPoints labelPoint_3d = new ArrayOf3dPoints(1);
				labelPoint_3d.setPoint(0, labelPoint.x, labelPoint.y, labelPoint.z);
				ArrayOf3dPoints labelPoint_proj = renderContext.project(labelPoint_3d);
				Point lp = new Point((int)labelPoint_proj.x[0] + LABEL_GAP, (int)labelPoint_proj.y[0]);
				Label label = new Label(m_Label, lp, 2, 5, m_LabelColor, m_LabelFont);
				// Measured here and again after each 5-pixel shift; a label that already clears
				// every tick box is not moved.
				Rectangle2D labelbox = label.getBoundingBox(fc);
				// shift the axis label right until it clears the tick labels
				while (intersects(labelbox, boxes))
				{
					label.offsetX(5);
					labelbox = label.getBoundingBox(fc);
				}
				labels.add(label);
			}
			else
			{
				// With no tick labels there is nothing to avoid, so x comes from projected vertex
				// 4 plus LABEL_GAP and y from the projected midpoint, both from one project call.
				Point3d lower = vertices.getPoint(4);
				ArrayOf3dPoints labelp = new ArrayOf3dPoints(2);
				labelp.setPoint(0, labelPoint.x, labelPoint.y, labelPoint.z);
				labelp.setPoint(1, lower.x, lower.y, lower.z);
				ArrayOf3dPoints labelp_p = renderContext.project(labelp);
				Point lp = new Point((int)labelp_p.x[1] + LABEL_GAP, (int) labelp_p.y[0]);
				labels.add(new Label(m_Label, lp, 2, 6, m_LabelColor, m_LabelFont));
			}
		}
	}

	/**
	 * Grid lines are drawn whether or not isShowAxis is set; only the labels depend on it. Each
	 * line joins the points at the same scaled location on edges 0→3 and 5→4. Labels are drawn
	 * last so they paint over the grid.
	 */
	@Override
	public void render (Graphics2D gfx, RenderContext renderContext, RenderedPolygon polygon, Polygon p)
	{
		ArrayOf3dPoints ap = polygon.getPolyhedron().getVertices();
		Line3d zs1 = new Line3d(ap.getPoint(0), ap.getPoint(3));
		Line3d zs2 = new Line3d(ap.getPoint(5), ap.getPoint(4));

		// Reused for every grid line; each pass overwrites both points before projecting them.
		ArrayOf3dPoints points = new ArrayOf3dPoints(2);
		gfx.setColor(m_GridColor);
		int count = m_AxisValues.getPositionCount();
		for (int i = 0; i < count; ++i)
		{
			IAxisValues.Position pos = m_AxisValues.getPosition(i);
			double offset = pos.location * 100d;
			Point3d p1 = zs1.position(offset);
			Point3d p2 = zs2.position(offset);
			points.setPoint(0, p1.x, p1.y, p1.z);
			points.setPoint(1, p2.x, p2.y, p2.z);
			ArrayOf3dPoints projectedPoints = renderContext.project(points);
			gfx.drawLine((int) projectedPoints.x[0], (int) projectedPoints.y[0],
			             (int) projectedPoints.x[1], (int) projectedPoints.y[1]);
		}

		List<Label> labels = new ArrayList<Label>();
		buildLabels(renderContext, ap, labels);
		for (Label label : labels)
			label.draw(gfx);
	}

	/**
	 * Returns the union of every label box, or null when no label was built, as with a hidden axis
	 * or with no tick labels and no axis label. Rectangle2D.union writes into box, so the first
	 * box grows in place.
	 */
	@Override
	public Rectangle2D getBoundingBox (RenderContext renderContext, ArrayOf3dPoints vertices)
	{
		List<Label> labels = new ArrayList<Label>();
		buildLabels(renderContext, vertices, labels);
		FontRenderContext fc = renderContext.getFontRenderContext();

		Rectangle2D box = null;
		Iterator<Label> iter = labels.iterator();
		if (iter.hasNext())
		{
			box = iter.next().getBoundingBox(fc);
			while (iter.hasNext())
				Rectangle2D.union(box, iter.next().getBoundingBox(fc), box);
		}
		return box;
	}

//---------------------------------------------------------------------------------------------------------------------
	public static final int TICK_GAP = 10;
	/**
	 * Pixel offset added to the projected x of the axis label, whereas TICK_GAP is passed to
	 * Line3d.extend before projection.
	 */
	public static final int LABEL_GAP = 30;

	private IAxisValues m_AxisValues;
	private Color m_GridColor = Color.gray;
	private Color m_TickLabelColor = Color.blue;
	private Font m_TickLabelFont = ChartWorld.DEFAULT_LABEL_FONT;
	private String m_Label;
	private Color m_LabelColor = Color.black;
	private Font m_LabelFont = ChartWorld.DEFAULT_LABEL_FONT;
}
