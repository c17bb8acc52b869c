/*
 * Keeps the vertex and face arrays it is given by reference, and on construction points each face
 * back to this solid so the face can reach the shared vertices.
 */
package com.alvator.limn;

/**
 * A solid: shared vertices and the polygons that index them.
 */
public class Polyhedron
{
	public Polyhedron(ArrayOf3dPoints vertices, IndexingPolygon[] polygons)
	{
		m_Vertices = vertices;
		m_Polygons = polygons;
		for (IndexingPolygon p : polygons)
		{
			// Null slots are skipped here but are still returned by getPolygons() and counted by
			// getPolygonCount().
			if (p != null)
				p.setPolyhedron(this);
		}
	}

	public ArrayOf3dPoints getVertices()
	{
		return m_Vertices;
	}

	public int getPolygonCount()
	{
		return m_Polygons.length;
	}

	public IndexingPolygon getPolygon(int index)
	{
		return m_Polygons[index];
	}

	public IndexingPolygon[] getPolygons()
	{
		return m_Polygons;
	}

	public void setId(String id)
	{
		m_Id = id;
	}

	public String getId()
	{
		return m_Id;
	}

	public String toString()
	{
		return String.valueOf(m_Id);
	}

	private final ArrayOf3dPoints m_Vertices;
	private final IndexingPolygon[] m_Polygons;
	private String m_Id;
}
