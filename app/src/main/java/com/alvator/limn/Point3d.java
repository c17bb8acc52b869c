/*
 * Mutable value with public coordinates; the copy constructor and set(Point3d) copy the three
 * doubles, so later changes to the source are not seen here.
 */
package com.alvator.limn;

/**
 * A point or vector in three dimensions.
 */
public class Point3d
{
	public Point3d()
	{
	}

	public Point3d(double ax, double ay, double az)
	{
		x = ax;
		y = ay;
		z = az;
	}

	public Point3d(Point3d copy)
	{
		set(copy);
	}

	public void set(Point3d copy)
	{
		x = copy.x;
		y = copy.y;
		z = copy.z;
	}

	public void set(double ax, double ay, double az)
	{
		x = ax;
		y = ay;
		z = az;
	}

	public Point3d makeClone()
	{
		return new Point3d(x, y, z);
	}

	public double length()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof Point3d)
		{
			Point3d other = (Point3d) obj;
			return other.x == x && other.y == y && other.z == z;
		}
		return false;
	}

	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0, so points that equals() accepts (0.0 == -0.0) also hash
		// alike.
		return Double.hashCode(x + 0.0) ^ Double.hashCode(y + 0.0) ^ Double.hashCode(z + 0.0);
	}

	public String toString()
	{
		return "(" + x + "," + y + "," + z + ")";
	}

	public double x, y, z;
}
