/*
 * Holds an identified, labelled point in view coordinates together with the pixel position where
 * it was last placed, and tests whether a mouse point lies strictly within MapView.POI_RADIUS of
 * that pixel.
 */
package com.alvator.map.panel;

import java.awt.Point;
import java.awt.geom.Point2D;

public class PointOfInterest
{
	public PointOfInterest( long id, Point2D pt, String lbl )
	{
		m_Id        = id;
		m_ViewPoint = pt;
		m_Label     = lbl;
	}
	
	/**
	 * Requires setPixelPoint to have been called; dx 3 and dy 2 give 13, under 16, so that is a
	 * hit.
	 */
	public boolean isHit( Point pt )
	{
		int dx = m_PixelPoint.x - pt.x;
		int dy = m_PixelPoint.y - pt.y;
		return ( ( dx*dx + dy*dy ) < MapView.POI_RADIUS_SQUARED );
	}
	
	public long getId()
	{
		return ( m_Id );
	}
	
	public Point2D getViewPoint()
	{
		return ( m_ViewPoint );
	}
	
	public void setPixelPoint( Point pt )
	{
		m_PixelPoint = pt;
	}
	
	public Point getPixelPoint()
	{
		return ( m_PixelPoint );
	}
	
	public String getLabel()
	{
		return ( m_Label );
	}

	private final long      m_Id;
	private final Point2D   m_ViewPoint;
	private final String    m_Label;
	private       Point     m_PixelPoint;
}
