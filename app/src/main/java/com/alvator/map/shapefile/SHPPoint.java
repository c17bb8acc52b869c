/*
 * Point shape built from one coordinate pair, named by the caller; its bounds are a zero-size
 * rectangle at the point, and it has no drawable Shape and never reports a hit.
 */
package com.alvator.map.shapefile;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class SHPPoint extends SHPShape {

	public SHPPoint(String name, Point2D pt) {
		m_Name = name;
		m_Point = pt;
		// Zero width and height: point (3, 7) gives bounds x 3, y 7, size 0 by 0.
		m_Bounds = new Rectangle2D.Double(m_Point.getX(), m_Point.getY(), 0, 0);
	}

	@Override
	public int getType() {
		return 1;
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
		return null;
	}

	@Override
	public boolean isHit(Point2D pt) {
		return false;
	}

	private final String m_Name;
	private final Point2D m_Point;
	private final Rectangle2D m_Bounds;

}
