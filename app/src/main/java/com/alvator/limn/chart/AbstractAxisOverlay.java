package com.alvator.limn.chart;

import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.RenderContext;
import com.alvator.limn.RenderedPolygon;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A wall face that draws an axis: grid lines on the wall, tick and axis labels beside it.
 */
public abstract class AbstractAxisOverlay implements RenderedPolygon.Face
{
	/**
	 * Adds the labels to draw for the wall whose box vertices are given.
	 */
	public abstract void buildLabels(RenderContext ctx, ArrayOf3dPoints pnts, List<Label> labels);

	/**
	 * Whether the box meets any of the others.
	 */
	protected boolean intersects(Rectangle2D box, List<Rectangle2D> others)
	{
		for (Rectangle2D other : others)
		{
			if (other != null && box.intersects(other))
				return true;
		}
		return false;
	}
}
