package com.alvator.limn;

/**
 * An affine transform of 3-d points: a 3x3 rotation/scale part and a translation.
 */
public class Matrix3d
{
	public Matrix3d()
	{
		identity();
	}

	public void identity()
	{
		m = new double[][] { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 1, 0 } };
	}

	/**
	 * Rotation about y by angle.y (turning +x toward the viewer), then about x by angle.x
	 * (turning +y toward the viewer), then about z by angle.z.
	 */
	public void makeRotation(Angle3d angle)
	{
		double cy = Math.cos(angle.y), sy = Math.sin(angle.y);
		double cx = Math.cos(angle.x), sx = Math.sin(angle.x);
		double cz = Math.cos(angle.z), sz = Math.sin(angle.z);
		double[][] ry = { { cy, 0, -sy }, { 0, 1, 0 }, { sy, 0, cy } };
		double[][] rx = { { 1, 0, 0 }, { 0, cx, -sx }, { 0, sx, cx } };
		double[][] rz = { { cz, -sz, 0 }, { sz, cz, 0 }, { 0, 0, 1 } };
		double[][] r = mul(rz, mul(rx, ry));
		identity();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m[i][j] = r[i][j];
	}

	/**
	 * World to view: the world is turned about its origin by the camera angle and then moved by
	 * minus the camera position, so the camera looks down -z at the origin from position.
	 */
	public void makeWCStoVCStransform(Point3d position, Angle3d angle)
	{
		makeRotation(angle);
		m[0][3] = -position.x;
		m[1][3] = -position.y;
		m[2][3] = -position.z;
	}

	/**
	 * Object to world: scaled, turned by angle, then moved to position.
	 */
	public void makeObjectTransform(Point3d position, Angle3d angle, Point3d scale)
	{
		makeRotation(angle);
		for (int i = 0; i < 3; i++)
		{
			m[i][0] *= scale.x;
			m[i][1] *= scale.y;
			m[i][2] *= scale.z;
		}
		m[0][3] = position.x;
		m[1][3] = position.y;
		m[2][3] = position.z;
	}

	public void transform(ArrayOf3dPoints src, ArrayOf3dPoints dest)
	{
		for (int i = 0; i < src.npoints; i++)
		{
			double x = src.x[i], y = src.y[i], z = src.z[i];
			dest.x[i] = m[0][0] * x + m[0][1] * y + m[0][2] * z + m[0][3];
			dest.y[i] = m[1][0] * x + m[1][1] * y + m[1][2] * z + m[1][3];
			dest.z[i] = m[2][0] * x + m[2][1] * y + m[2][2] * z + m[2][3];
		}
		dest.npoints = src.npoints;
	}

	/**
	 * Turns a direction (no translation).
	 */
	public Point3d rotate(Point3d v)
	{
		return new Point3d(m[0][0] * v.x + m[0][1] * v.y + m[0][2] * v.z,
		                   m[1][0] * v.x + m[1][1] * v.y + m[1][2] * v.z,
		                   m[2][0] * v.x + m[2][1] * v.y + m[2][2] * v.z);
	}

	private static double[][] mul(double[][] a, double[][] b)
	{
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
		return r;
	}

	private double[][] m;
}
