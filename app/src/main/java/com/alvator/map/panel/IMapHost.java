package com.alvator.map.panel;

import java.awt.Color;

/**
 * Receives points of interest from views while they paint, and decides the colour each one is
 * drawn in.
 */
public interface IMapHost
{
	public void addPointOfInterest( PointOfInterest poi );
	
	/**
	 * Get color for point of interest based on supplied color and state
	 * 
	 * @param  poi            The point of interest
	 * @param  supplied       The suggested color
	 * @return                The suggested color modified based on the state of the point of interest
	 */
	
	public Color getPointOfInterestColor( PointOfInterest poi, Color supplied );
}
