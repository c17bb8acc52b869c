package com.alvator.chart2.windrose;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Position calculator for polar coordinates
 * 
 */
public class PolarPosition {
	/**
	 * Builds a square polar frame inside the bounds, inset by MARGIN on every side; the radius
	 * unit is the shorter half-side, so the rose stays circular in a wide or tall area.
	 */
	public PolarPosition(Rectangle2D bounds, double rmax) {

		m_MaxRadius = rmax;
		
		m_Minx = bounds.getMinX() + MARGIN;
		m_Maxx = bounds.getMaxX() - MARGIN;
		m_Miny = bounds.getMinY() + MARGIN;
		m_Maxy = bounds.getMaxY() - MARGIN;

		double width = m_Maxx - m_Minx;
		double height = m_Maxy - m_Miny;
		
		// Example: a 240x140 area inset by 20 gives 200x100, so a full radius spans 50 pixels.
		m_HalfLength = Math.min(width, height) / 2;
		m_MidX = m_Minx + (width/2);
		m_MidY = m_Miny + (height/2);
	}

	/**
	 * Translate (angle, radius) to (x, y)
	 * Angle = 0 North,  90 = East
	 * Radius 0 = 0, Radius m_MaxRadius = edge of chart area
	 */
	public Point2D translate(double angle, double radius) {
		// Convert to smth we can use (0 = East)
		double theta = Math.toRadians(angle - 90);
		// Scale Max Radius as unit line length
		double dx = m_HalfLength * Math.cos(theta);
		double dy = m_HalfLength * Math.sin(theta); 

		// Move 1/4 towards the edge
		double midx = dx/4;
		double midy = dy/4;

		double eastx =  3 * dx/4;
		double easty =  3 * dy/4;

		// Radius 0 lands a quarter of the way out, not at the centre, leaving an inner ring free;
		// m_MaxRadius reaches the edge. A zero m_MaxRadius divides by zero.
		double x = m_MidX + midx + eastx * radius/m_MaxRadius;
		double y = m_MidY + midy +  easty * radius/m_MaxRadius;

		return new Point2D.Double(x, y);
	}

	public static final double MARGIN = 20;

	// adjusted bounds
	private double m_Minx;
	private double m_Maxx;
	private double m_Miny;
	private double m_Maxy;
	private double m_MidX;
	private double m_MidY;
	private double m_HalfLength;
	private final double m_MaxRadius;
}
