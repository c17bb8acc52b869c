/*
 * Builds one box-shaped column for each positive value and registers each as its own Object3d in
 * the given world, with id "<id>.<index>". Columns fill consecutive slots, each interval wide,
 * along x. A non-positive value gets no column but still uses up its slot, so later columns stay
 * at their data position. The built polyhedra are kept in creation order for getPolyhedron.
 */
package com.alvator.limn.chart.values;

import com.alvator.limn.Angle3d;
import com.alvator.limn.ArrayOf3dPoints;
import com.alvator.limn.IndexingPolygon;
import com.alvator.limn.Object3d;
import com.alvator.limn.Point3d;
import com.alvator.limn.Polyhedron;
import com.alvator.limn.RenderedPolygon;
import com.alvator.limn.ShadedColor;
import com.alvator.limn.World;

import java.util.ArrayList;
import java.util.List;

public class ColumnValues
{
	public ColumnValues( String id, World parentWorld, 
	                     Point3d location, Angle3d angle, 
	                     ShadedColor color, double[] data )
	{
		int pos = 0;
		for (int i = 0; i < data.length; ++i)
		{
			if (data[i] > 0d)
			{
				// A column 20 deep, inset 2 on each side of a 20-wide slot, so value i spans x =
				// 20i+2 to 20i+18.
				Polyhedron value = buildValue(data[i], 20, 2, pos, 20, color);
				new Value(parentWorld, location, angle, value).setId(id + "." + i);
				m_Polyhedrons.add(value);
			}
			pos += 20;
		}
	}

	/**
	 *
	 * @param width width of column + spaces on either side
	 */
	public ColumnValues (String id, World parentWorld, Number[] data, int width, int depth, int inset, ShadedColor color)
	{
		int pos = 0;
		for (int i = 0; i < data.length; ++i)
		{
			if (data[i].doubleValue() > 0d)
			{
				// buildValue gets inset as its depth and inset/5 as its inset. With width 40 and
				// inset 20, a column spans x = pos+4 to pos+36 and is 20 deep. Each object is
				// placed at z = depth - inset/2 (integer division) with a default angle.
				Polyhedron value = buildValue(data[i].doubleValue(), inset, inset / 5, pos, width, color);
				new Value(parentWorld, new Point3d(0, 0, depth - inset/2), new Angle3d(), value).setId(id + "." + i);
				m_Polyhedrons.add(value);
			}
			pos += width;
		}
	}

	/**
	 * The index counts only columns that were built, so after a skipped non-positive value it no
	 * longer matches the data index.
	 */
	public Polyhedron getPolyhedron (int row)
	{
		return m_Polyhedrons.get(row);
	}

	private List<Polyhedron> m_Polyhedrons = new ArrayList<Polyhedron>();

	private static class Value extends Object3d
	{
		public Value (World parentWorld, Point3d location, Angle3d angle, Polyhedron polyhedron)
		{
			super(parentWorld, location, angle);
			setPolyhedron(polyhedron, new Point3d(1,1,1));
		}
	}

	/**
	 * Corners 0 to 3 lie at x = pos+inset and corners 4 to 7 at x = pos+interval-inset, each group
	 * ordered bottom-front, top-front, top-back, bottom-back. Faces 0 to 3 wrap the column between
	 * the two groups, and faces 4 and 5 close its ends. Face ids embed the color's string form.
	 */
	public static Polyhedron buildValue (double magnitude, int width, int inset, int pos, int interval, ShadedColor color)
	{
		double ypos = width/2d;
		double x[] = new double[8];
		double y[] = new double[8];
		double z[] = new double[8];

		x[3] = pos + inset; x[2] = pos + inset; x[1] = pos + inset; x[0] = pos + inset;
		x[7] = pos + interval - inset; x[6] = pos + interval - inset; x[5] = pos + interval - inset; x[4] = pos + interval - inset;
		y[0] = 0; y[1] = magnitude; y[2] = magnitude; y[3] = 0;
		y[4] = 0; y[5] = magnitude; y[6] = magnitude; y[7] = 0;
		z[0] = ypos; z[1] = ypos; z[2] = -ypos; z[3] = -ypos;
		z[4] = ypos; z[5] = ypos; z[6] = -ypos; z[7] = -ypos;
		ArrayOf3dPoints vertices = new ArrayOf3dPoints(x, y, z, 8);

		IndexingPolygon[] faces = new IndexingPolygon[6];
		faces[0] = new RenderedPolygon("p0-"+color, new int[]{ 0, 1, 5, 4 }, color);
		faces[1] = new RenderedPolygon("p1-"+color, new int[]{ 1, 2, 6, 5 }, color);
		faces[2] = new RenderedPolygon("p2-"+color, new int[]{ 2, 3, 7, 6 }, color);
		faces[3] = new RenderedPolygon("p3-"+color, new int[]{ 3, 0, 4, 7 }, color);
		faces[4] = new RenderedPolygon("p4-"+color, new int[]{ 2, 1, 0, 3 }, color);
		faces[5] = new RenderedPolygon("p5-"+color, new int[]{ 4, 5, 6, 7 }, color);

		return new Polyhedron(vertices, faces);
	}
}
