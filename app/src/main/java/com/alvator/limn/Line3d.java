package com.alvator.limn;

/**
 * A line segment between two points.
 */
public class Line3d
{
	public Line3d(Point3d point1, Point3d point2)
	{
		p1 = point1;
		p2 = point2;
	}

	/**
	 * Percent 0 gives p1 and 100 gives p2.
	 */
	public Point3d position(double percent)
	{
		double f = percent / 100.0;
		return new Point3d(p1.x + (p2.x - p1.x) * f, p1.y + (p2.y - p1.y) * f, p1.z + (p2.z - p1.z) * f);
	}

	/**
	 * The point d units beyond p2, in the direction from p1 to p2.
	 */
	public Point3d extend(double d)
	{
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		double dz = p2.z - p1.z;
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len == 0)
			return new Point3d(p2);
		double f = d / len;
		return new Point3d(p2.x + dx * f, p2.y + dy * f, p2.z + dz * f);
	}

	public Point3d p1;
	public Point3d p2;
}
