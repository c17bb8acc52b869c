package com.alvator.limn;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Rectangle2D;

/**
 * A polygon with a name that may carry a face: something drawn on top of it, such as grid lines
 * and axis labels.
 */
public class RenderedPolygon extends IndexingPolygon
{
	/**
	 * Draws on top of a polygon once it is filled.
	 */
	public interface Face
	{
		void render(Graphics2D g, RenderContext renderContext, RenderedPolygon renderedPolygon, Polygon p);

		/**
		 * Screen bounds of what the face draws outside the polygon, or null.
		 */
		Rectangle2D getBoundingBox(RenderContext renderContext, ArrayOf3dPoints points);
	}

	public RenderedPolygon(String id, int[] indices, ShadedColor color)
	{
		super(indices, color);
		m_Id = id;
	}

	public RenderedPolygon(int[] indices, ShadedColor color)
	{
		this(null, indices, color);
	}

	public void setFace(Face face)
	{
		m_Face = face;
	}

	public Face getFace()
	{
		return m_Face;
	}

	public String getId()
	{
		return m_Id;
	}

	public IndexingPolygon makeClone()
	{
		RenderedPolygon result = new RenderedPolygon(m_Id, getIndices().clone(),
				getShadedColor() == null ? null : getShadedColor().makeClone());
		result.m_Face = m_Face;
		return result;
	}

	public void paint(Graphics2D g, RenderContext context)
	{
		super.paint(g, context);
		if (m_Face != null)
		{
			Polygon p = new Polygon();
			buildPolygon(p);
			m_Face.render(g, context, this, p);
		}
	}

	public Rectangle2D getFaceBoundingBox(RenderContext context)
	{
		if (m_Face == null || getPolyhedron() == null)
			return null;
		return m_Face.getBoundingBox(context, getPolyhedron().getVertices());
	}

	public String toString()
	{
		return (m_Id != null) ? m_Id : super.toString();
	}

	private final String m_Id;
	private Face m_Face;
}
