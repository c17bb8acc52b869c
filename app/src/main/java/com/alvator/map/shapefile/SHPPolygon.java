/*
 * Polygon shape that turns shapefile parts and points into one GeneralPath of closed rings, with
 * coordinates narrowed to float; the hit test asks that path whether it contains the point.
 */
package com.alvator.map.shapefile;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SHPPolygon extends SHPShape {

	public SHPPolygon(String name, Rectangle2D bounds, int[] parts, Point2D[] pts) {
		m_Name = name;
		m_Bounds = bounds;
		m_Shape = new GeneralPath();
		// Part i spans points from parts[i] up to the next part's start, or to the end for the
		// last part; parts {0, 4} with 7 points gives rings over points 0..3 and 4..6.
		for (int i = 0; i < parts.length; i++) {
			int end = i == parts.length - 1 ? pts.length : parts[i + 1];
			Point2D pt = pts[parts[i]];
			m_Shape.moveTo((float) pt.getX(), (float) pt.getY());
			for (int j = parts[i] + 1; j < end; j++) {
				pt = pts[j];
				m_Shape.lineTo((float) pt.getX(), (float) pt.getY());
			}
			m_Shape.closePath();
		}
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public Rectangle2D getBounds() {
		return m_Bounds;
	}

	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public Shape getShape() {
		return m_Shape;
	}

	@Override
	public boolean isHit(Point2D pt) {
		return m_Shape.contains(pt);
	}

	private final String m_Name;
	private final Rectangle2D m_Bounds;
	private final GeneralPath m_Shape;

}
