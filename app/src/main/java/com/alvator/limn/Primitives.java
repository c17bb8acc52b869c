package com.alvator.limn;

/**
 * Ready-made polyhedra.
 */
public class Primitives
{
	/**
	 * A unit cube centred on the origin.
	 */
	public static Polyhedron cube(ShadedColor color)
	{
		double[] x = { -0.5, -0.5, -0.5, -0.5, 0.5, 0.5, 0.5, 0.5 };
		double[] y = { -0.5, 0.5, 0.5, -0.5, -0.5, 0.5, 0.5, -0.5 };
		double[] z = { 0.5, 0.5, -0.5, -0.5, 0.5, 0.5, -0.5, -0.5 };
		return box(new ArrayOf3dPoints(x, y, z, 8), color);
	}

	/**
	 * A block width wide standing on y = 0 between z and z + depth, whose top rises from value1
	 * at the front (z) to value2 at the back; inset is left free on each side of the width.
	 */
	public static Polyhedron buildValue(double value1, double value2, int width, int depth, int z, int inset, ShadedColor color)
	{
		double x0 = inset / 10.0;
		double x1 = width - inset / 10.0;
		double[] x = { x0, x0, x0, x0, x1, x1, x1, x1 };
		double[] y = { 0, value1, value2, 0, 0, value1, value2, 0 };
		double[] zs = { z, z, z + depth, z + depth, z, z, z + depth, z + depth };
		return box(new ArrayOf3dPoints(x, y, zs, 8), color);
	}

	private static Polyhedron box(ArrayOf3dPoints vertices, ShadedColor color)
	{
		IndexingPolygon[] faces = new IndexingPolygon[6];
		faces[0] = new RenderedPolygon("front", new int[] { 0, 1, 5, 4 }, color);
		faces[1] = new RenderedPolygon("top", new int[] { 1, 2, 6, 5 }, color);
		faces[2] = new RenderedPolygon("back", new int[] { 2, 3, 7, 6 }, color);
		faces[3] = new RenderedPolygon("bottom", new int[] { 3, 0, 4, 7 }, color);
		faces[4] = new RenderedPolygon("left", new int[] { 2, 1, 0, 3 }, color);
		faces[5] = new RenderedPolygon("right", new int[] { 4, 5, 6, 7 }, color);
		return new Polyhedron(vertices, faces);
	}
}
