package com.alvator.limn;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A polyhedron placed in a world with a position, an orientation and a scale. Constructing it
 * adds it to the world.
 */
public class Object3d
{
	public Object3d(World world, Point3d position, Angle3d orientation)
	{
		m_World = world;
		m_Position = new Point3d(position);
		m_Orientation = new Angle3d(orientation);
		world.add(this);
	}

	public void setPolyhedron(Polyhedron polyhedron, Point3d scale)
	{
		m_Polyhedron = polyhedron;
		m_Scale = new Point3d(scale);
		if (m_Id != null)
			m_Polyhedron.setId(m_Id);
	}

	public Polyhedron getPolyhedron()
	{
		return m_Polyhedron;
	}

	public void setId(String id)
	{
		m_Id = id;
		if (m_Polyhedron != null)
			m_Polyhedron.setId(id);
	}

	public String getId()
	{
		return m_Id;
	}

	public World getWorld()
	{
		return m_World;
	}

	public Point3d getPosition()
	{
		return m_Position;
	}

	public Angle3d getOrientation()
	{
		return m_Orientation;
	}

	/**
	 * The polyhedron's vertices in world coordinates.
	 */
	public ArrayOf3dPoints getWorldPoints()
	{
		ArrayOf3dPoints local = m_Polyhedron.getVertices();
		ArrayOf3dPoints result = new ArrayOf3dPoints(local.npoints);
		getTransform().transform(local, result);
		return result;
	}

	private Matrix3d getTransform()
	{
		Matrix3d m = new Matrix3d();
		m.makeObjectTransform(m_Position, m_Orientation, m_Scale);
		return m;
	}

	/**
	 * Works out where every polygon lies on the screen and how it is lit.
	 */
	public void update(RenderContext context)
	{
		if (m_Polyhedron == null)
			return;
		ArrayOf3dPoints world = getWorldPoints();
		ArrayOf3dPoints view = context.toView(world);
		ArrayOf3dPoints screen = context.toScreen(view);
		for (IndexingPolygon p : m_Polyhedron.getPolygons())
			p.update(context, world, view, screen);
	}

	public void buildPolygons(List polygons)
	{
		if (m_Polyhedron == null)
			return;
		for (IndexingPolygon p : m_Polyhedron.getPolygons())
			polygons.add(p);
	}

	/**
	 * Screen bounds of the projected vertices and of what the polygons' faces draw beside them;
	 * null without a polyhedron.
	 */
	public Rectangle2D getBoundingBox(RenderContext context)
	{
		if (m_Polyhedron == null)
			return null;
		ArrayOf3dPoints screen = context.toScreen(context.toView(getWorldPoints()));
		Rectangle2D result = screen.get2DBoundingBox();
		for (IndexingPolygon p : m_Polyhedron.getPolygons())
		{
			Rectangle2D bb = p.getFaceBoundingBox(context);
			if (bb != null)
				result = (result == null) ? bb : result.createUnion(bb);
		}
		return result;
	}

	public String toString()
	{
		return String.valueOf(m_Id);
	}

	private final World m_World;
	private final Point3d m_Position;
	private final Angle3d m_Orientation;
	private Point3d m_Scale = new Point3d(1, 1, 1);
	private Polyhedron m_Polyhedron;
	private String m_Id;
}
