package com.alvator.limn;

import java.awt.font.FontRenderContext;

/**
 * What objects need while being drawn by a camera: projection to the screen and the light.
 */
public class RenderContext
{
	public RenderContext(Camera camera, Point3d light)
	{
		m_Camera = camera;
		m_Light = light;
	}

	/**
	 * World coordinates to screen coordinates (z is the view depth). The result is the camera's
	 * buffer, overwritten by the next call.
	 */
	public ArrayOf3dPoints project(ArrayOf3dPoints points)
	{
		return m_Camera.project(points);
	}

	/**
	 * World coordinates to view coordinates, into a new array.
	 */
	public ArrayOf3dPoints toView(ArrayOf3dPoints points)
	{
		ArrayOf3dPoints result = new ArrayOf3dPoints(points.npoints);
		m_Camera.doTransform(points, result);
		return result;
	}

	/**
	 * View coordinates to screen coordinates, into a new array.
	 */
	public ArrayOf3dPoints toScreen(ArrayOf3dPoints viewPoints)
	{
		ArrayOf3dPoints result = new ArrayOf3dPoints(viewPoints.npoints);
		m_Camera.doProjection(viewPoints, result);
		return result;
	}

	public Point3d getLight()
	{
		return m_Light;
	}

	public Camera getCamera()
	{
		return m_Camera;
	}

	public FontRenderContext getFontRenderContext()
	{
		return m_FontRenderContext;
	}

	private final Camera m_Camera;
	private final Point3d m_Light;
	private final FontRenderContext m_FontRenderContext = new FontRenderContext(null, true, true);
}
