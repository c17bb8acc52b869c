package com.alvator.limn.chart;

import com.alvator.limn.Angle3d;
import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.IndexingPolygon;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;

/**
 * The walls of a chart box SIZE units on each side, standing at the world origin. Polygon 0 is
 * the left wall (x = 0, vertices 0, 1, 2, 3), polygon 1 the back wall (z = 0, vertices 0, 5, 4,
 * 3) that carries the right axis, polygon 2 the base (y = 0, vertices 0, 1, 6, 5). Vertex 0 is
 * the bottom of the back corner, 1 the front of the left wall, 5 the right of the back wall and
 * 6 the front right corner of the base; 2, 3 and 4 are the tops above 1, 0 and 5.
 */
public class ChartAxes extends Object3d
{
	public static final double SIZE = 200.0;

	public ChartAxes(String id, World world, ShadedColor color)
	{
		super(world, new Point3d(), new Angle3d());
		double s = SIZE;
		double[] x = { 0, 0, 0, 0, s, s, s };
		double[] y = { 0, 0, s, s, s, 0, 0 };
		double[] z = { 0, s, s, 0, 0, 0, s };
		IndexingPolygon[] walls = new IndexingPolygon[3];
		walls[0] = new RenderedPolygon(id + ".left", new int[] { 0, 1, 2, 3 }, color);
		walls[1] = new RenderedPolygon(id + ".right", new int[] { 0, 5, 4, 3 }, color);
		walls[2] = new RenderedPolygon(id + ".base", new int[] { 0, 1, 6, 5 }, color);
		setPolyhedron(new Polyhedron(new ArrayOf3dPoints(x, y, z, 7), walls), new Point3d(1, 1, 1));
		setId(id);
	}
}
