/*
 * Wraps two parallel int arrays, keeping the given arrays rather than copying them, and computes
 * their bounding rectangle; makeClone gives independent copies.
 */
package com.alvator.limn;

import java.awt.Rectangle;

class ArrayOf2dPoints
{
final int[] m_X;
final int[] m_Y;

ArrayOf2dPoints(int xs[], int ys[])
{
	assert( xs.length == ys.length );
	m_X = xs;
	m_Y = ys;
}
Rectangle getBoundingBox()
{
	// No points yields null rather than an empty rectangle.
	if (m_X.length == 0)
		return null;

	int xMin = Integer.MAX_VALUE;
	int xMax = Integer.MIN_VALUE;
	int yMin = Integer.MAX_VALUE;
	int yMax = Integer.MIN_VALUE;
	for  (int i=0 ; i < m_X.length; i++)
	{
		xMin = Math.min( xMin, m_X[i] );
		xMax = Math.max( xMax, m_X[i] );
		yMin = Math.min( yMin, m_Y[i] );
		yMax = Math.max( yMax, m_Y[i] );
	}

	// Width and height are max minus min, so a single point gives a zero-size rectangle at that
	// point.
	return new Rectangle( xMin, yMin, xMax-xMin, yMax-yMin );
}

ArrayOf2dPoints makeClone()
{
	int[] x = new int[m_X.length];
	int[] y = new int[m_Y.length];
	System.arraycopy(m_X,0,x,0,m_X.length);
	System.arraycopy(m_Y,0,y,0,m_Y.length);

	return new ArrayOf2dPoints(x,y);
}
}
