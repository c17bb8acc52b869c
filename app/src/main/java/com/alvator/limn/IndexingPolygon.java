package com.alvator.limn;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;

/**
 * A face of a polyhedron given as indices into its vertices. update() works out its screen
 * outline, view-space points, depth range, plane and lighting; paint() fills it.
 */
public class IndexingPolygon
{
	public IndexingPolygon(int[] indices, ShadedColor color)
	{
		m_Indices = indices;
		m_Color = color;
	}

	public int[] getIndices()
	{
		return m_Indices;
	}

	public ShadedColor getShadedColor()
	{
		return m_Color;
	}

	public void setShadedColor(ShadedColor color)
	{
		m_Color = color;
	}

	public Polyhedron getPolyhedron()
	{
		return m_Polyhedron;
	}

	void setPolyhedron(Polyhedron polyhedron)
	{
		m_Polyhedron = polyhedron;
	}

	public IndexingPolygon makeClone()
	{
		return new IndexingPolygon(m_Indices.clone(), m_Color == null ? null : m_Color.makeClone());
	}

	/**
	 * @param world the polyhedron's vertices in world coordinates
	 * @param view the same in view coordinates
	 * @param screen the same projected to the screen
	 */
	public void update(RenderContext context, ArrayOf3dPoints world, ArrayOf3dPoints view, ArrayOf3dPoints screen)
	{
		int n = m_Indices.length;
		m_ScreenX = new int[n];
		m_ScreenY = new int[n];
		m_ViewPoints = new ArrayOf3dPoints(n);
		double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
		double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
		double zMin = Double.MAX_VALUE, zMax = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++)
		{
			int ix = m_Indices[i];
			m_ScreenX[i] = (int) screen.x[ix];
			m_ScreenY[i] = (int) screen.y[ix];
			m_ViewPoints.setPoint(i, view.x[ix], view.y[ix], view.z[ix]);
			xMin = Math.min(xMin, m_ScreenX[i]);
			xMax = Math.max(xMax, m_ScreenX[i]);
			yMin = Math.min(yMin, m_ScreenY[i]);
			yMax = Math.max(yMax, m_ScreenY[i]);
			zMin = Math.min(zMin, view.z[ix]);
			zMax = Math.max(zMax, view.z[ix]);
		}
		m_Range = new RangeD[] { new RangeD(xMin, xMax), new RangeD(yMin, yMax), new RangeD(zMin, zMax) };
		m_Plane = plane(m_ViewPoints);
		Camera camera = context.getCamera();
		m_ScreenDistance = camera.m_ScreenDistance;
		m_XOrigin = camera.m_XOrigin;
		m_YOrigin = camera.m_YOrigin;
		Point3d normal = normal(world, m_Indices);
		Point3d light = context.getLight();
		// faces are lit on either side; a face turned away from the light keeps 55% of its colour
		double cos = (light == null || normal == null) ? 1.0
				: Math.abs(normal.x * light.x + normal.y * light.y + normal.z * light.z);
		m_Intensity = 0.55 + 0.45 * cos;
	}

	/**
	 * Screen x, screen y and view depth ranges from the last update.
	 */
	public RangeD[] getRange()
	{
		return m_Range;
	}

	/**
	 * The plane through the view-space points, {a, b, c, d} with a*x + b*y + c*z + d = 0.
	 */
	public double[] getPlane()
	{
		return m_Plane;
	}

	/**
	 * View depth (z, nearer is larger) where the polygon's plane meets the line of sight through
	 * the screen point; NaN when the plane is seen edge on.
	 */
	public double depthAt(double sx, double sy)
	{
		double kx = (sx - m_XOrigin) / m_ScreenDistance;
		double ky = -(sy - m_YOrigin) / m_ScreenDistance;
		double den = m_Plane[0] * kx + m_Plane[1] * ky + m_Plane[2];
		if (Math.abs(den) < 1e-9)
			return Double.NaN;
		return -m_Plane[3] / den;
	}

	public ArrayOf3dPoints getViewPoints()
	{
		return m_ViewPoints;
	}

	/**
	 * Sets the polygon to the screen outline from the last update.
	 */
	public void buildPolygon(Polygon polygon)
	{
		polygon.reset();
		for (int i = 0; i < m_ScreenX.length; i++)
			polygon.addPoint(m_ScreenX[i], m_ScreenY[i]);
	}

	public void paint(Graphics2D g, RenderContext context)
	{
		Polygon p = new Polygon();
		buildPolygon(p);
		if (m_Color != null)
		{
			Color c = m_Color.getShade(m_Intensity);
			g.setColor(c);
			g.fillPolygon(p);
			g.setColor(m_Color.getShade(m_Intensity * 0.7));
			g.drawPolygon(p);
		}
	}

	/**
	 * Screen bounds of anything drawn beside the polygon; none here.
	 */
	public Rectangle2D getFaceBoundingBox(RenderContext context)
	{
		return null;
	}

	private static double[] plane(ArrayOf3dPoints p)
	{
		// Newell's method: robust for any planar outline
		double a = 0, b = 0, c = 0;
		double cx = 0, cy = 0, cz = 0;
		int n = p.npoints;
		for (int i = 0; i < n; i++)
		{
			int j = (i + 1) % n;
			a += (p.y[i] - p.y[j]) * (p.z[i] + p.z[j]);
			b += (p.z[i] - p.z[j]) * (p.x[i] + p.x[j]);
			c += (p.x[i] - p.x[j]) * (p.y[i] + p.y[j]);
			cx += p.x[i];
			cy += p.y[i];
			cz += p.z[i];
		}
		double len = Math.sqrt(a * a + b * b + c * c);
		if (len == 0)
			return new double[] { 0, 0, 0, 0 };
		a /= len;
		b /= len;
		c /= len;
		double d = -(a * cx + b * cy + c * cz) / n;
		return new double[] { a, b, c, d };
	}

	private static Point3d normal(ArrayOf3dPoints pts, int[] indices)
	{
		ArrayOf3dPoints p = new ArrayOf3dPoints(indices.length);
		for (int i = 0; i < indices.length; i++)
			p.setPoint(i, pts.x[indices[i]], pts.y[indices[i]], pts.z[indices[i]]);
		double[] pl = plane(p);
		if (pl[0] == 0 && pl[1] == 0 && pl[2] == 0)
			return null;
		return new Point3d(pl[0], pl[1], pl[2]);
	}

	private int[] m_Indices;
	private ShadedColor m_Color;
	private Polyhedron m_Polyhedron;

	private int[] m_ScreenX = new int[0];
	private int[] m_ScreenY = new int[0];
	private ArrayOf3dPoints m_ViewPoints = new ArrayOf3dPoints(0);
	private RangeD[] m_Range;
	private double[] m_Plane;
	private double m_Intensity = 1.0;
	private double m_ScreenDistance = -1;
	private int m_XOrigin;
	private int m_YOrigin;
}
