/*
 * Stores 3-D points as three parallel double arrays plus a count npoints that may be smaller than
 * the arrays, which lets callers reuse larger buffers. Constructors either keep the given arrays,
 * allocate zeroed ones, or join two point sets end to end. Only the first npoints entries are read
 * by the bounding box, toString and makeClone, and the bounding box ignores z.
 */
package com.alvator.limn;

import java.awt.geom.Rectangle2D;

public class ArrayOf3dPoints
{
public ArrayOf3dPoints( double xs[], double ys[], double zs[], int np )
{
	x = xs;
	y = ys;
	z = zs;
	npoints = np;
}

public ArrayOf3dPoints( int size )
{
	npoints = size;
	x = new double[size];
	y = new double[size];
	z = new double[size];
}

public ArrayOf3dPoints(ArrayOf3dPoints copy1, ArrayOf3dPoints copy2 )
{
	// Joined layout: copy1's points fill indices 0 to copy1.npoints-1 and copy2's follow, e.g. 3
	// and 2 points give 5 with copy2 starting at index 3.
	npoints =  copy1.npoints + copy2.npoints;
	x = new double[npoints];
	y = new double[npoints];
	z = new double[npoints];
	System.arraycopy( copy1.x, 0, x, 0, copy1.npoints );
	System.arraycopy( copy1.y, 0, y, 0, copy1.npoints );
	System.arraycopy( copy1.z, 0, z, 0, copy1.npoints );
	System.arraycopy( copy2.x, 0, x, copy1.npoints, copy2.npoints );
	System.arraycopy( copy2.y, 0, y, copy1.npoints, copy2.npoints );
	System.arraycopy( copy2.z, 0, z, copy1.npoints, copy2.npoints );
}

public void setPoint(int i, double ax, double ay, double az)
{
	x[i] = ax;
	y[i] = ay;
	z[i] = az;
}

public void setPoint(int i, Point3d p1)
{
	x[i] = p1.x;
	y[i] = p1.y;
	z[i] = p1.z;
}

Rectangle2D get2DBoundingBox()
{
	// No points yields null.
	if (npoints == 0)
		return null;

	double xMin = Double.MAX_VALUE;
	// -Double.MAX_VALUE is the lowest finite start; Double.MIN_VALUE would be the smallest
	// positive value.
	double xMax = -Double.MAX_VALUE;
	double yMin = Double.MAX_VALUE;
	double yMax = -Double.MAX_VALUE;
	for  (int i=0 ; i < npoints; i++)
	{
		xMin = Math.min( xMin, x[i] );
		xMax = Math.max( xMax, x[i] );
		yMin = Math.min( yMin, y[i] );
		yMax = Math.max( yMax, y[i] );
	}

	return new Rectangle2D.Double( xMin, yMin, xMax-xMin, yMax-yMin );
}

/**
 * Builds a new Point3d each call, so changing it does not touch the arrays.
 */
public Point3d getPoint(int i)
{
	return new Point3d( x[i], y[i], z[i]);
}

public String toString()
{
	StringBuilder sb = new StringBuilder();
	sb.append( " " + npoints + "\n" );
	for  (int pt = 0; pt < npoints; pt++)
		sb.append( x[pt] + " " + y[pt] + " " + z[pt] + "\n" );
	return sb.toString();
}

ArrayOf3dPoints makeClone()
{
	double[] x1 = new double[npoints];
	double[] y1 = new double[npoints];
	double[] z1 = new double[npoints];
	System.arraycopy(x,0,x1,0,npoints);
	System.arraycopy(y,0,y1,0,npoints);
	System.arraycopy(z,0,z1,0,npoints);
	return new ArrayOf3dPoints(x1,y1,z1,npoints);
}

public double x[];
public double y[];
public double z[];

/**
 * Count of valid points; the arrays may be longer.
 */
public int npoints;
}
