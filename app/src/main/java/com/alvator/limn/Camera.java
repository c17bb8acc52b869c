/*
 * Renders the world's objects through a perspective camera. Position and angle feed a
 * world-to-view matrix that is rebuilt only when marked dirty; points are then divided by view
 * depth and offset to the screen centre. paint fetches objects from the world, updates each with a
 * context carrying the light, collects their polygons, orders them through Dependency2 and paints
 * them in that order. project writes into two buffers the camera owns, so each result is
 * overwritten by the next call.
 */
package com.alvator.limn;

import com.alvator.arch.ElxLoggerJ;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class Camera
{
	public Camera(World w, double viewAngle, Point3d startPosition, Angle3d startDirection)
	{
		m_Width = 100;
		m_Height = 100;
		m_ViewAngle = viewAngle;
		calculateParameters();
		m_MatrixIsDirty = true;
		m_World = w;
		m_VisibleObjects = new ArrayList<Object3d>();

		setOrientation(startPosition, startDirection);
	}

	public void setScreenSize(int width, int height)
	{
		m_Width = width;
		m_Height = height;
		calculateParameters();
	}

	private void calculateParameters()
	{
		// Origin is the screen centre, e.g. width 100 gives 50.
		m_XOrigin = m_Width >> 1;
		m_YOrigin = m_Height >> 1;
		// Pixel distance chosen so half the view angle spans half the width: width 100 and a 90
		// degree angle give tan(45)=1 and distance -50. Being negative, points with negative z
		// keep the sign of x on screen.
		m_ScreenDistance = -(double) m_XOrigin / Math.tan( m_ViewAngle / 2.0);
	}

	public void setOrientation(Point3d position, Angle3d direction)
	{
		// Only real changes mark the matrix dirty, and position is copied into the camera's own
		// point.
		if (! m_WCSPosition.equals( position))
		{
			m_WCSPosition.set(position);
			m_MatrixIsDirty = true;
		}
		if (! m_Angle.equals(direction))
		{
			m_Angle.set(direction);	/* copy the angle rather than keep the reference */
			m_MatrixIsDirty = true;
		}
	}


	public Rectangle2D getBoundingBox()
	{
		Rectangle2D result = null;
		// The list is reused between calls, so it is cleared before the world fills it.
		m_VisibleObjects.clear();
		m_World.getObjects( m_VisibleObjects );
		int n = m_VisibleObjects.size();
		// Bounds need no lighting, so the context carries a null light.
		RenderContext tmpContext = new RenderContext(this, null);

		for (int i=0; i < n; i++)
		{
			Rectangle2D bb = m_VisibleObjects.get(i).getBoundingBox(tmpContext);
			if (bb != null)
			{
				// Objects with null bounds are skipped; if all are, or there are no objects, the
				// result is null.
				if (result == null)
					result = bb;
				else
					result = result.createUnion( bb );
			}
		}

		return result;
	}

	public void paint(Graphics2D g)
	{
		m_Log.debug("paint-begin");
		Point3d lightVec = m_World.getLight();
		RenderContext context = new RenderContext(this, lightVec);
		m_VisibleObjects.clear();
		m_World.getObjects(m_VisibleObjects);
		List toPaint = new ArrayList();
		for (Object3d vo : m_VisibleObjects )
		{
			// update runs before buildPolygons for each object, so polygons are built from the
			// current context.
			vo.update(context);
			vo.buildPolygons(toPaint);
		}
		m_Log.debug("paint-built " + toPaint.size() + "polys");
		List sorted = sortPolygons( toPaint );
		m_Log.debug("paint-sorted " + sorted.size() + "polys");
		for (Object p : sorted)
		{
			IndexingPolygon poly = ((IndexingPolygon) p);
			poly.paint(g, context);
		}
		m_Log.debug("paint-end");
	}

	private List<IndexingPolygon> sortPolygons( List<IndexingPolygon> p )
	{
		return Dependency2.order( p );
	}

/** @param srcPoints - World coordinate system
 * @return Screen coordinates
 */
public ArrayOf3dPoints project( ArrayOf3dPoints srcPoints)
{
	// Buffers grow only when too small and never shrink; callers must copy the returned buffer
	// before the next project call.
	if (srcPoints.npoints > m_TempWCSToVCSBuffer.x.length)
		m_TempWCSToVCSBuffer = new ArrayOf3dPoints(srcPoints.npoints);
	if (srcPoints.npoints > m_TempProjectionBuffer.x.length)
		m_TempProjectionBuffer = new ArrayOf3dPoints(srcPoints.npoints);
	doTransform( srcPoints, m_TempWCSToVCSBuffer );
	doProjection( m_TempWCSToVCSBuffer, m_TempProjectionBuffer );
	return m_TempProjectionBuffer;
}

/** Transform WCS to VCS */
protected void doTransform( ArrayOf3dPoints sourcePoints, ArrayOf3dPoints destPoints)
{
	// Rebuilds the matrix first if position or angle changed since the last transform.
	updateMatrix();
	m_WCStoVCSmatrix.transform( sourcePoints, destPoints);
	destPoints.npoints = sourcePoints.npoints;
}


/** Project points to screen (Z-divide etc) */
protected void doProjection( ArrayOf3dPoints sourcePoints, ArrayOf3dPoints destPoints)
{
	for (int i=0; i < sourcePoints.npoints; i++)
	{
		double z = sourcePoints.z[i];
		// Perspective divide, e.g. distance -50, x=10, z=-100 gives 5, plus origin 50 gives 55;
		// the value is truncated to int but stored as a double.
		destPoints.x[i] = (int)(m_ScreenDistance * sourcePoints.x[i] / z) + m_XOrigin;
		// Screen y grows downward, so the projected y is negated before the origin is added.
		destPoints.y[i] = -(int)(m_ScreenDistance * sourcePoints.y[i] / z) + m_YOrigin;

		// Z coord is not projected.   Just passed up so objects can be sorted by depth.
		destPoints.z[i] = z;
	}
	destPoints.npoints = sourcePoints.npoints;
}

public void updateMatrix()
{
	if (m_MatrixIsDirty)
	{
		m_WCStoVCSmatrix.makeWCStoVCStransform( 	m_WCSPosition, m_Angle);
		m_MatrixIsDirty = false;
	}
}

/**
 * Scratch buffers start at 256 points and are reused by project.
 */
protected ArrayOf3dPoints m_TempProjectionBuffer = new ArrayOf3dPoints(256);
protected ArrayOf3dPoints m_TempWCSToVCSBuffer = new ArrayOf3dPoints(256);	/* same format */
protected double m_ScreenDistance;

protected int m_XOrigin;	/* Origin in screen coordinates */
protected int m_YOrigin;
protected int m_Width;		/* Dimensions of the screen */
protected int m_Height;

protected double m_ViewAngle;

Matrix3d m_WCStoVCSmatrix = new Matrix3d();
Point3d m_WCSPosition = new Point3d();
Angle3d m_Angle = new Angle3d();
/**
 * Set when position or angle changes; cleared by updateMatrix once the matrix is rebuilt.
 */
boolean m_MatrixIsDirty;

protected World m_World;
protected List<Object3d> m_VisibleObjects;
private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(com.alvator.limn.Camera.class);

}
