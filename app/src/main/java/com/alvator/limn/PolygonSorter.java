package com.alvator.limn;

/**
 * Decides whether one polygon has to be painted after another.
 */
public class PolygonSorter
{
	/**
	 * 1 when b must be painted before a (b lies behind a where they overlap on screen), -1 when a
	 * must be painted before b, 0 when they do not overlap.
	 */
	public static int sort(IndexingPolygon a, IndexingPolygon b)
	{
		return PolygonSorter2.sort(new RP(a), new RP(b));
	}
}
